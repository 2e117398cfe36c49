/*
 * Exercises changelog (change data capture) setup on a live cluster by running CLI commands and
 * reading the records that a changelog topic delivers. Each static helper builds one command
 * string and runs it through TestCluster.runCommand. It then either returns the exit code or
 * passes stdout to a TestCDPSUtil verifier keyed by a table, stream or topic. The tests share one
 * admin handle, opened in startupBeforeClass and closed in cleanupAfterClass. Most tests first
 * recreate their own stream and JSON tables at fixed paths through the replace helpers. A binding
 * is built in a set order: changelog stream, source table, changelog add, then consumer and
 * writes.
 */
package com.galvitor.db.cdc.tests;

import com.galvitor.db.FamilyDescriptor;
import com.galvitor.db.Table;
import com.galvitor.db.impl.AdminImpl;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.fs.utils.ssh.TestCluster;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.hadoop.security.UserGroupInformation;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.FieldPath;
import org.ojai.KeyValue;
import org.ojai.Value;
import org.ojai.store.DocumentMutation;
import org.ojai.store.cdc.ChangeDataRecord;
import org.ojai.store.cdc.ChangeEvent;
import org.ojai.store.cdc.ChangeOp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ClusterTest category lets JUnit runs include or exclude this class as a group. Every test
 * here runs shell commands and client calls against a live cluster, so none can pass in isolation.
 */
@Category(ClusterTest.class)
public class TestCDPSCLIWithCluster extends BaseTest {

  /**
   * Used for the numbered progress markers in the bulk tests and for the raw JSON that
   * hasErrorCLGList returns; most other helpers print to standard output instead.
   */
  private static final Logger _logger = LoggerFactory.getLogger(TestCDPSCLIWithCluster.class);
  /**
   * Single admin handle shared by every test. It stays null until startupBeforeClass assigns it,
   * and the replace helpers and the family add and alter calls all receive it, so tests depend on
   * that hook having run first.
   */
  private static AdminImpl testAdmin = null;

  /**
   * Path of the ted tool relative to the source root. The static block resolves it, and
   * testFakeAppend runs it to switch the fakeAppend setting on and off.
   */
  final static String TED_FILE = "build_fileserver/fs/common/ted/ted";

  static Path repoRootPath = null;
  /**
   * Null when the source root is unknown or the resolved file does not exist. In that case
   * testFakeAppend stops at once with an IOException instead of running a command that cannot
   * start.
   */
  static Path tedCmdPath = null;

  /**
   * Each argument suffix starts with a space so it can be appended straight to the tool path
   * string, the same way testFakeAppend builds its enable and disable commands.
   */
  static final String SET_TED_CMD = " enable ExpandMutationArray";
  static final String RESET_TED_CMD = " disable ExpandMutationArray";

  static {
    // getSourceRoot can yield null, which leaves both paths null; the null check below handles
    // that case.
    repoRootPath = BaseTest.getSourceRoot();
    if(repoRootPath != null) {
      tedCmdPath = repoRootPath.resolve(TED_FILE);
      // The existence check turns a missing build artifact into a null path, so the failure shows
      // up as a clear message in testFakeAppend.
      if (!Files.exists(tedCmdPath)) {
        tedCmdPath = null;
      }
    }

  }

  /**
   * Runs stream info for the given path, echoes the command, and hands stdout to VerifyCmdOutput
   * keyed by the stream path with the exist flag set. colChglog and valChglog are paired by
   * position, e.g. ischangelog and defaultpartitions with false and 3.
   */
  public static void verifyInfoStreamTable(String tableName, String[] colChglog, String[] valChglog) throws Exception {

    String cmd = "maprcli stream info -path " + tableName;
    System.out.println("\n" + cmd);
    String retstr = TestCluster.runCommand(cmd).getStdOut();

    TestCDPSUtil.VerifyCmdOutput(retstr, tableName, colChglog, valChglog, true);
    return;
  }

  /**
   * Lists the topics of a stream and verifies the row keyed by the short topic name, not the full
   * stream:topic path. testStream passes jsonTable1 here, while other helpers use
   * /tmp/chgTable1:jsonTable1.
   */
  public static void verifyListTopicStreamTable(String tableName, String topicname, String[] colChglog, String[] valChglog) throws Exception {
    String cmd = "maprcli stream topic list -path " + tableName;
    System.out.println("\n" + cmd);
    String retstr = TestCluster.runCommand(cmd).getStdOut();

    TestCDPSUtil.VerifyCmdOutput(retstr, topicname, colChglog, valChglog, true);
    return;
  }

  /**
   * Lists the column families of a JSON table. The key is the family's JSON field path, such as
   * c.d, and verifyexist is forwarded so a caller can also check that a row is absent.
   * testCLGChangeColumns uses it to watch cfname switch from cf2 to cf22 after alterFamily.
   */
  public static void verifyTableCFList(String tableName, String cfpath, String[] colChglog, String[] valChglog, boolean verifyexist) throws Exception {
    String cmd = "maprcli table cf list -path " + tableName;
    System.out.println("\n" + cmd);
    String retstr = TestCluster.runCommand(cmd).getStdOut();

    TestCDPSUtil.VerifyCmdOutput(retstr, cfpath, colChglog, valChglog, verifyexist);
    return;
  }


  /**
   * Deletes the stream and returns the CLI exit code without asserting. testRemoveNoStream
   * requires 0 here and then checks that the changelog entry survives on the source table.
   */
  public static int deleteStreamTable(String tableName) throws Exception {
    String cmd = "maprcli stream delete -path " + tableName;
    System.out.println("\n" + cmd);
    int retcode = TestCluster.runCommand(cmd).getExitCode();
    return retcode;
  }

  /**
   * paraName must carry its leading dash, and paraVal is appended raw: editStreamTable(t,
   * "-compression", "zlib") builds stream edit -path t -compression zlib. Some edits are expected
   * to return non-zero, so the caller decides what to assert.
   */
  public static int editStreamTable(String tableName, String paraName, String paraVal) throws Exception {
    String cmd = "maprcli stream edit -path " + tableName + " " + paraName + " " + paraVal;
    System.out.println("\n" + cmd);
    int retcode = TestCluster.runCommand(cmd).getExitCode();
    return retcode;
  }

  /**
   * Creates a topic by short name inside the given stream. testUseExistingTopic relies on this to
   * pre-create the topic that a changelog later binds to.
   */
  public static int createStreamTopic(String tableName, String topicName) throws Exception {
    String cmd = "maprcli stream topic create -path " + tableName + " -topic " + topicName;
    System.out.println("\n" + cmd);
    int retcode = TestCluster.runCommand(cmd).getExitCode();
    return retcode;
  }

  /**
   * Deletes one topic by short name. testReAdd follows it with cmdInfoCLG on the full name, which
   * must then fail.
   */
  public static int deleteStreamTopic(String tableName, String topicName) throws Exception {
    String cmd = "maprcli stream topic delete -path " + tableName + " -topic " + topicName;
    System.out.println("\n" + cmd);
    int retcode = TestCluster.runCommand(cmd).getExitCode();
    return retcode;
  }

  /**
   * Renames a column family through the CLI and returns the exit code; the family is identified by
   * name, not by its JSON path.
   */
  public static int renameCF(String tableName, String cfName, String newCfName) throws Exception {
    String cmd = "maprcli table cf rename -path " + tableName + " -cfname " + cfName + " -newcfname " + newCfName;
    System.out.println("\n" + cmd);
    int retcode = TestCluster.runCommand(cmd).getExitCode();
    return retcode;
  }

  /**
   * Moves a path through hadoop fs rather than the changelog CLI, so the rename happens at
   * file-system level; only the exit code is returned.
   */
  public static int mvFile(String tableName, String newTableName) throws Exception {
    String cmd = "hadoop fs -mv " + tableName + " " + newTableName;
    System.out.println("\n" + cmd);
    int retcode = TestCluster.runCommand(cmd).getExitCode();
    return retcode;
  }


  /**
   * Same command as verifyInfoStreamTable, but silent and returning only the exit code, for
   * callers that just need to know whether the stream exists.
   */
  public static int cmdInfoStream(String tableName) throws Exception {
    String cmd = "maprcli stream info -path " + tableName;
    int retcode = TestCluster.runCommand(cmd).getExitCode();
    return retcode;
  }


  /**
   * Resumes a paused changelog, then confirms through the list command that its paused column
   * reads false. Note the argument order: topic first, source table second, the reverse of
   * cmdResumeCLG. The list lookup is keyed by the full topic name, so the check targets this
   * changelog even when the table has several.
   */
  public static void resumeCLG(String topicFullName, String srcTableName) throws Exception {
    String cmd = "maprcli table changelog resume -path " + srcTableName + " -changelog " + topicFullName;
    String retstr = TestCluster.runCommand(cmd).getStdOut();
    System.out.println(retstr);

    String[] colChglog = new String[]{"paused"};
    String[] valChglog = new String[]{"false"};

    verifyListCLG(srcTableName, topicFullName, colChglog, valChglog);
    return;
  }

  /**
   * Mirror of resumeCLG: pauses the changelog and requires the list command to report paused as
   * true before returning, so any writes the caller makes afterwards happen only once the pause is
   * visible.
   */
  public static void pauseCLG(String topicFullName, String srcTableName) throws Exception {
    String cmd = "maprcli table changelog pause -path " + srcTableName + " -changelog " + topicFullName;
    String retstr = TestCluster.runCommand(cmd).getStdOut();
    System.out.println(retstr);

    String[] colChglog = new String[]{"paused"};
    String[] valChglog = new String[]{"true"};

    verifyListCLG(srcTableName, topicFullName, colChglog, valChglog);
    return;
  }


  /**
   * Non-debug form of verifyInfoCLGDebug. With null arrays, as most callers pass, only the key
   * lookup is handed to VerifyCmdOutput.
   */
  public static void verifyInfoCLG(String topicFullName, String srcTableName, String[] colChglog, String[] valChglog) throws Exception {
    verifyInfoCLGDebug(topicFullName, srcTableName, colChglog, valChglog, false);
    return;
  }

  /**
   * The info output is keyed by the source table path, not the topic. With isDebug true the
   * command becomes table changelog info -changelog /tmp/x:y -debug true. testAddPrevValue uses
   * that form to read the includeColumns setting.
   */
  public static void verifyInfoCLGDebug(String topicFullName, String srcTableName, String[] colChglog, String[] valChglog, boolean isDebug) throws Exception {
    String cmd = "maprcli table changelog info -changelog " + topicFullName + (isDebug ? " -debug true" : "");
    String retstr = TestCluster.runCommand(cmd).getStdOut();
    System.out.println(retstr);

    TestCDPSUtil.VerifyCmdOutput(retstr, srcTableName, colChglog, valChglog, true);
    return;
  }

  /**
   * Shorthand for verifyListCLGExist with exist set to true.
   */
  public static void verifyListCLG(String tableName, String key, String[] colChglog, String[] valChglog) throws Exception {
    verifyListCLGExist(tableName, key, colChglog, valChglog, true);
    return;
  }

  /**
   * Runs the list with refreshnow true, prints it, then verifies the row for key. Passing exist as
   * false lets a caller assert that the changelog is gone, as testReAdd and testRemoveNoStream do
   * after a remove.
   */
  public static void verifyListCLGExist(String tableName, String key,
                                        String[] colChglog, String[] valChglog, boolean exist) throws Exception {
    String cmd = "maprcli table changelog list -refreshnow true -path " + tableName;
    String retstr = TestCluster.runCommand(cmd).getStdOut();
    System.out.println(retstr);

    TestCDPSUtil.VerifyCmdOutput(retstr, key, colChglog, valChglog, exist);
    return;
  }


  /**
   * The boolean is concatenated as its text, so true yields -throttle true. Only the exit code is
   * returned; testInvalidStreamTopic compares it against zero for nine malformed inputs and one
   * valid one.
   */
  public static int cmdEditThrottleCLG(String srcTableName, String topicFullName, boolean throttle) throws Exception {
    String cmd = "maprcli table changelog edit -path " + srcTableName + " -changelog " + topicFullName + " -throttle " + throttle;
    int retcode = TestCluster.runCommand(cmd).getExitCode();
    return retcode;
  }


  /**
   * Exit-code-only form of the list command. testInvalidStreamTopic expects it to succeed on a
   * plain JSON table even with no changelog attached, and to fail on a stream path or a malformed
   * name.
   */
  public static int cmdListCLG(String srcTableName) throws Exception {
    String cmd = "maprcli table changelog list -refreshnow true -path " + srcTableName;
    int retcode = TestCluster.runCommand(cmd).getExitCode();
    return retcode;
  }

  /**
   * Requests JSON output and reads getOutput instead of getStdOut before extracting the named
   * fields. Callers read the result by the position of each requested field: in testAddPrevValue,
   * asking for Columns and includeColumns gives the column filter at [0] and the previous-value
   * fields at [1].
   */
  public static String[] cmdListCLGJson(String srcTableName, String[] fieldNames)
    throws Exception {

    String cmd = "maprcli table changelog list -refreshnow true -json -path " + srcTableName;
    String cmdretstr = TestCluster.runCommand(cmd).getOutput();

    return TestCDPSUtil.getFieldsFromCliJsonStr(fieldNames, cmdretstr);
  }


  /**
   * Pauses by source table and full topic name and returns only the exit code; unlike pauseCLG, it
   * does not verify the list output.
   */
  public static int cmdPauseCLG(String srcTableName, String topicFullName) throws Exception {
    String cmd = "maprcli table changelog pause -path " + srcTableName + " -changelog " + topicFullName;
    int retcode = TestCluster.runCommand(cmd).getExitCode();
    return retcode;
  }

  /**
   * Resume counterpart of cmdPauseCLG. In testInvalidStreamTopic it runs after a successful pause,
   * so the valid case resumes a changelog that really is paused.
   */
  public static int cmdResumeCLG(String srcTableName, String topicFullName) throws Exception {
    String cmd = "maprcli table changelog resume -path " + srcTableName + " -changelog " + topicFullName;
    int retcode = TestCluster.runCommand(cmd).getExitCode();
    return retcode;
  }

  /**
   * Info by full topic name only, with no table argument. Tests read a non-zero code as a sign
   * that a topic or binding no longer exists.
   */
  public static int cmdInfoCLG(String topicFullName) throws Exception {
    String cmd = "maprcli table changelog info -changelog " + topicFullName;
    int retcode = TestCluster.runCommand(cmd).getExitCode();
    return retcode;
  }

  /**
   * Always adds -debug true alongside -json, matching the debug form of verifyInfoCLGDebug, so
   * that fields such as includeColumns can be read from the info output.
   */
  public static String[] cmdInfoCLGJson(String topicFullName, String[] fieldNames)
    throws Exception {

    String cmd = "maprcli table changelog info -changelog " + topicFullName + " -json -debug true";
    String cmdretstr = TestCluster.runCommand(cmd).getOutput();

    return TestCDPSUtil.getFieldsFromCliJsonStr(fieldNames, cmdretstr);
  }


  /**
   * Detaches the changelog from the source table. testRemoveNoStream shows it must still return 0
   * after the destination stream has been deleted.
   */
  public static int cmdRemoveCLG(String srcTableName, String topicFullName) throws Exception {
    String cmd = "maprcli table changelog remove -path " + srcTableName + " -changelog " + topicFullName;
    int retcode = TestCluster.runCommand(cmd).getExitCode();
    return retcode;
  }

  /**
   * The -p flag creates missing parents and does not fail if the directory already exists, so a
   * non-zero exit code reflects a real error.
   */
  public static int cmdMkdir(String dirName) throws Exception {
    String cmd = "hadoop fs -mkdir -p  " + dirName;
    int retcode = TestCluster.runCommand(cmd).getExitCode();
    return retcode;
  }

  /**
   * Recursive remove. Callers ignore its exit code because the directory may not exist on a first
   * run, and check only the mkdir that follows.
   */
  public static int cmdRmdir(String dirName) throws Exception {
    String cmd = "hadoop fs -rm -r  " + dirName;
    int retcode = TestCluster.runCommand(cmd).getExitCode();
    return retcode;
  }


  /**
   * Prints the expected run time of each test, then creates the shared admin handle once for the
   * whole class.
   */
  @BeforeClass
  public static void startupBeforeClass() throws IOException {
    System.out.println("--- On single node cluster without other workload, " +
            "these tests takes total about 20 minutes, please wait ---\n" +
            "TestCDPSCLIWithCluster#testCLGAddPause         ------ 10 minutes\n" +
            "TestCDPSCLIWithCluster#testInvalidStreamTopic  ------ 3 minutes\n" +
            "TestCDPSCLIWithCluster#testUseExistingTopic    ------ 1 minutes\n" +
            "TestCDPSCLIWithCluster#testCLGAddColumns       ------ 3 minutes\n" +
            "TestCDPSCLIWithCluster#testStream              ------ 2 minutes\n" +
            "TestCDPSCLIWithCluster#testImpersonation       ------ 3 minutes\n" +
            "TestCDPSCLIWithCluster#testStress1             ------ 3 minutes\n" +
            "TestCDPSCLIWithCluster#testStress2             ------ 3 minutes\n" +
            "TestCDPSCLIWithCluster#testFakeAppend          ------ 10 minutes\n" +
            "TestCDPSCLIWithCluster#testAssignProducer      ------ 20 minutes\n");

    testAdmin = (AdminImpl) MapRDBImpl.newAdmin();
  }

  @AfterClass
  public static void cleanupAfterClass() throws IOException, Exception {
    // Closes the shared admin after all tests; every test that used testAdmin has finished by the
    // time this runs.
    testAdmin.close();
    System.out.println("Done!");

  }

  /**
   * Creates a proxy user and, inside doAs, drives every CLI step through bash with sudo as that
   * user, so the table, stream and changelog are created under that identity. It then checks that
   * the stream's produceperm and topicperm name the user, adds the changelog, and polls until the
   * topic shows the replicating state.
   */
  @Test
  public void testImpersonation() throws Exception {

    String user = "m7user1";
    String chgTable1 = "/tmp/chgImperson1";
    String jsonTableName1 = "/tmp/jsonImperson1";
    String chglogTopicFullName1 = "/tmp/chgImperson1:jsonImperson1";
    String chglogTopicName1 = "jsonImperson1";

    UserGroupInformation ugi = createUser(user);
    System.out.println("Running impersonation test as user: " + user);

    // doAs makes the proxy user current for the block, so the table client calls below run under
    // that identity; the shell commands switch user separately through sudo.
    ugi.doAs(new PrivilegedExceptionAction<Void>() {
      public Void run() throws Exception {

        int retcode = 0;
        String cmd[] = null;
        Process pb = null;

        // The delete exit code is read but not asserted, because the table may not exist yet; only
        // the create that follows must succeed.
        cmd = new String[]{"/bin/bash", "-c", "echo password | sudo -u " + user + " -S maprcli table delete -path " + jsonTableName1};
        pb = Runtime.getRuntime().exec(cmd);
        // waitFor must come before exitValue, which throws if the process has not yet terminated.
        pb.waitFor();
        retcode = pb.exitValue();

        cmd = new String[]{"/bin/bash", "-c", "echo password | sudo -u " + user + " -S maprcli table create -path " + jsonTableName1 + " -tabletype json "};
        pb = Runtime.getRuntime().exec(cmd);
        pb.waitFor();
        retcode = pb.exitValue();
        Assert.assertEquals(0, retcode);

        Table jsonTable = MapRDBImpl.getTable(jsonTableName1);

        Document rec = new DBDocumentImpl();
        rec.set("dummyf1", 10).set("dummyf2", 20);
        // Three rows, each flushed, so the table holds data before the changelog is attached.
        for (int i = 0; i < 3; i++) {
          jsonTable.insertOrReplace("row" + i, rec);
          jsonTable.flush();
        }

        cmd = new String[]{"/bin/bash", "-c", "echo password | sudo -u " + user + " -S maprcli stream delete -path " + chgTable1};
        pb = Runtime.getRuntime().exec(cmd);
        pb.waitFor();
        retcode = pb.exitValue();

        cmd = new String[]{"/bin/bash", "-c", "echo password | sudo -u " + user + " -S maprcli stream create -path " + chgTable1 + " -ischangelog true"};
        pb = Runtime.getRuntime().exec(cmd);
        pb.waitFor();
        retcode = pb.exitValue();
        Assert.assertEquals(0, retcode);

        // The info command's stdout is read only after the process exits, then collected line by
        // line into output for verification.
        cmd = new String[]{"/bin/bash", "-c", "echo password | sudo -u " + user + " -S maprcli stream info -path " + chgTable1};
        pb = Runtime.getRuntime().exec(cmd);
        pb.waitFor();
        retcode = pb.exitValue();
        Assert.assertEquals(0, retcode);
        BufferedReader reader = null;
        StringBuffer output = null;
        String line = "";
        output = new StringBuffer();
        reader = new BufferedReader(
                new InputStreamReader(pb.getInputStream()));
        while ((line = reader.readLine()) != null) {
          System.out.println(line + "\n");
          output.append(line + "\n");
        }

        // Expected values pair by position: with user m7user1 the check wants produceperm
        // u:m7user1, ischangelog true and topicperm u:m7user1.
        String[] colChglog = {"produceperm", "ischangelog", "topicperm"};
        String[] valChglog = {"u:" + user, "true", "u:" + user};
        TestCDPSUtil.VerifyCmdOutput(output.toString(), chgTable1, colChglog, valChglog, true);

        cmd = new String[]{"/bin/bash", "-c", "echo password | sudo -u " + user + " -S maprcli table changelog add -path " + jsonTableName1 + " -changelog " + chglogTopicFullName1};
        pb = Runtime.getRuntime().exec(cmd);
        pb.waitFor();
        retcode = pb.exitValue();
        Assert.assertEquals(0, retcode);


        String[] colToVerify = {"replicaState"};
        String[] valToVerify = {"REPLICA_STATE_REPLICATING"};
        boolean inBucketReplication = false;
        int waitCount = 10;
        // Polls the list command up to 10 times, sleeping 3 seconds after each miss, so the wait
        // tops out at about 30 seconds before the assertion below fails.
        for (int i = 0; i < waitCount; i++) {
          cmd = new String[]{"/bin/bash", "-c", "echo password | sudo -u " + user + " -S maprcli table changelog list -refreshnow true -path " + jsonTableName1};
          pb = Runtime.getRuntime().exec(cmd);
          pb.waitFor();
          retcode = pb.exitValue();
          Assert.assertEquals(0, retcode);
          output = new StringBuffer();
          reader = new BufferedReader(
                  new InputStreamReader(pb.getInputStream()));
          while ((line = reader.readLine()) != null) {
            System.out.println(line + "\n");
            output.append(line + "\n");
          }

          // Looks for replicaState REPLICA_STATE_REPLICATING in the row for the full topic name; a
          // miss leaves the flag false and triggers another round.
          inBucketReplication = TestCDPSUtil.FindValueInCmdOutput(output.toString(), chglogTopicFullName1, colToVerify, valToVerify);

          if (inBucketReplication) {
            break;
          } else {
            Thread.sleep(3000); //sleep for 3 seconds
          }
        }
        Assert.assertTrue(inBucketReplication);

        return null;
      }
    });

  }

  /**
   * Builds a proxy user on top of the current login user rather than logging in with separate
   * credentials; the resulting UGI is what doAs runs under.
   */
  private static UserGroupInformation createUser(String user) throws IOException {
    return UserGroupInformation.createProxyUser(user, UserGroupInformation.getLoginUser());
  }

  /**
   * Compares an ordinary stream with a changelog stream, both with 3 partitions. Compression can
   * be edited on both, but autocreate and defaultpartitions edits must fail on the changelog
   * stream, whose info afterwards still shows 3 partitions and autocreate true. Attaching a
   * changelog must then fail against the ordinary stream and succeed against the changelog stream.
   */
  @Test
  public void testStream() throws Exception {

    String streamTable1 = "/tmp/streamTable1";
    String chgTable1 = "/tmp/chgTable1";

    // The boolean selects whether the stream is a changelog stream; the third argument is the
    // partition count that is later read back as defaultpartitions.
    TestCDPSUtil.replaceStreamTable(streamTable1, false, 3);
    TestCDPSUtil.replaceStreamTable(chgTable1, true, 3);

    String[] colChglog = {"ischangelog", "defaultpartitions"};
    String[] valChglog = {"false", "3"};
    verifyInfoStreamTable(streamTable1, colChglog, valChglog);

    colChglog = new String[]{"ischangelog", "defaultpartitions"};
    valChglog = new String[]{"true", "3"};
    verifyInfoStreamTable(chgTable1, colChglog, valChglog);

    int retcode = editStreamTable(streamTable1, "-compression", "zlib");
    Assert.assertEquals(retcode, 0);

    retcode = editStreamTable(chgTable1, "-compression", "zlib");
    Assert.assertEquals(retcode, 0);

    retcode = editStreamTable(streamTable1, "-autocreate", "false");
    Assert.assertEquals(retcode, 0);

    // The changelog stream rejects this edit, so a non-zero exit code is the expected result.
    retcode = editStreamTable(chgTable1, "-autocreate", "false");
    Assert.assertNotEquals(retcode, 0);

    retcode = editStreamTable(streamTable1, "-defaultpartitions", "4");
    Assert.assertEquals(retcode, 0);

    retcode = editStreamTable(chgTable1, "-defaultpartitions", "4");
    Assert.assertNotEquals(retcode, 0);


    colChglog = new String[]{"ischangelog", "defaultpartitions", "compression", "autocreate"};
    valChglog = new String[]{"false", "4", "zlib", "false"};
    verifyInfoStreamTable(streamTable1, colChglog, valChglog);


    colChglog = new String[]{"ischangelog", "defaultpartitions", "compression", "autocreate"};
    valChglog = new String[]{"true", "3", "zlib", "true"};
    verifyInfoStreamTable(chgTable1, colChglog, valChglog);

    String jsonTableName1 = "/tmp/jsonTable1";
    String chglogTopicFullName1 = chgTable1 + ":jsonTable1";
    String chglogTopicName1 = "jsonTable1";
    String streamTopicName1 = streamTable1 + ":jsonTable1";

    TestCDPSUtil.replaceScfJsonTable(testAdmin, jsonTableName1);

    // Targeting the ordinary stream must be refused; only a stream created as a changelog stream
    // can receive the changelog.
    retcode = TestCDPSUtil.setupCDPSReplicaReturnCode(jsonTableName1, streamTable1, streamTopicName1);
    Assert.assertNotEquals(retcode, 0);

    retcode = TestCDPSUtil.setupCDPSReplicaReturnCode(jsonTableName1, chgTable1, chglogTopicFullName1);
    Assert.assertEquals(retcode, 0);

    // Null arrays mean only the key lookups are checked: the changelog in the table's list, the
    // short topic name in the stream's topic list, and the source table in the info output.
    verifyListCLG(jsonTableName1, chglogTopicFullName1, null, null);
    verifyListTopicStreamTable(chgTable1, chglogTopicName1, null, null);
    verifyInfoCLG(chglogTopicFullName1, jsonTableName1, null, null);

    return;
  }


  /**
   * Shows that an ordinary producer can write to a topic on an ordinary stream but is refused when
   * writing to a changelog topic, even though both topics share the short name jsonNonProd1.
   */
  @Test
  public void testNonChangelogProducer() throws Exception {

    String streamTable1 = "/tmp/streamNonProd1";
    String chgTable1 = "/tmp/chgNonProd1";

    TestCDPSUtil.replaceStreamTable(streamTable1, false, 4);
    TestCDPSUtil.replaceStreamTable(chgTable1, true, 4);

    String[] colChglog = {"ischangelog", "defaultpartitions"};
    String[] valChglog = {"false", "4"};
    verifyInfoStreamTable(streamTable1, colChglog, valChglog);

    colChglog = new String[]{"ischangelog", "defaultpartitions"};
    valChglog = new String[]{"true", "4"};
    verifyInfoStreamTable(chgTable1, colChglog, valChglog);

    String jsonTableName1 = "/tmp/jsonNonProd1";
    String chglogTopicFullName1 = chgTable1 + ":jsonNonProd1";
    String chglogTopicName1 = "jsonNonProd1";
    String streamTopicName1 = streamTable1 + ":jsonNonProd1";

    TestCDPSUtil.replaceScfJsonTable(testAdmin, jsonTableName1);

    int retcode = 0;

    retcode = TestCDPSUtil.setupCDPSReplicaReturnCode(jsonTableName1, chgTable1, chglogTopicFullName1);
    Assert.assertEquals(0, retcode);

    // Creates a topic with the same short name on the ordinary stream, so the two produce calls
    // below differ only in the kind of stream.
    retcode = createStreamTopic(streamTable1, chglogTopicName1);
    Assert.assertEquals(0, retcode);

    //test non-changelog producer
    retcode = SimpleProducer.testSimpleProducer(streamTable1 + ":" + chglogTopicName1, 5);
    Assert.assertEquals(0, retcode);
    // Producing five messages directly to the changelog topic must fail, so a non-zero return is
    // the pass condition.
    retcode = SimpleProducer.testSimpleProducer(chglogTopicFullName1, 5);
    Assert.assertNotEquals(0, retcode);

    return;
  }



  /**
   * The first add succeeds. A second identical add must fail, and so must an add with
   * -useexistingtopic true, because the topic is already bound to this table.
   */
  @Test
  public void testDuplicateAdd() throws Exception {
    String chgTable1 = "/tmp/chgDup1";
    TestCDPSUtil.replaceStreamTable(chgTable1, true, 5);

    String jsonTableName1 = "/tmp/jsonDup1";
    String chglogTopicFullName1 = chgTable1 + ":jsonDup1";
    TestCDPSUtil.replaceScfJsonTable(testAdmin, jsonTableName1);

    int retcode = TestCDPSUtil.setupCDPSReplicaReturnCode(jsonTableName1, chgTable1, chglogTopicFullName1);
    Assert.assertEquals(0, retcode);

    //duplicate add
    retcode = TestCDPSUtil.setupCDPSReplicaReturnCode(jsonTableName1, chgTable1, chglogTopicFullName1);
    Assert.assertNotEquals(0, retcode);

    // Built inline to add -useexistingtopic true and run through DBTests; it must fail as well.
    String cmd = "maprcli table changelog add -path " + jsonTableName1 + " -changelog " + chglogTopicFullName1 + " -useexistingtopic true";
    System.out.println(cmd);
    retcode = DBTests.ExecuteShellCmdAndGetReturnCode(cmd);
    Assert.assertNotEquals(0, retcode);

    return;
  }


  /**
   * Cycles one binding: add, remove, add again and wait for bucket replication, remove again,
   * delete the topic itself, then add once more. Each remove is confirmed with the list check in
   * absence mode, and the last add shows the binding can be rebuilt once the old topic is gone.
   */
  @Test
  public void testReAdd() throws Exception {
    String chgTable1 = "/tmp/chgReAdd1";
    TestCDPSUtil.replaceStreamTable(chgTable1, true, 1);

    String jsonTableName1 = "/tmp/jsonReAdd1";
    String chglogTopicName1 = "jsonReAdd1";
    String chglogTopicFullName1 = chgTable1 + ":jsonReAdd1";
    TestCDPSUtil.replaceScfJsonTable(testAdmin, jsonTableName1);

    int retcode = TestCDPSUtil.setupCDPSReplicaReturnCode(jsonTableName1, chgTable1, chglogTopicFullName1);
    Assert.assertEquals(0, retcode);

    verifyListCLGExist(jsonTableName1, chglogTopicFullName1, null, null, true);
    //remove
    retcode = cmdRemoveCLG(jsonTableName1, chglogTopicFullName1);
    Assert.assertTrue(retcode == 0);
    // With exist set to false, the changelog row must no longer appear for this table.
    verifyListCLGExist(jsonTableName1, chglogTopicFullName1, null, null, false);

    //add back
    retcode = TestCDPSUtil.setupCDPSReplicaReturnCode(jsonTableName1, chgTable1, chglogTopicFullName1);
    Assert.assertEquals(0, retcode);
    // Waits for bucket replication before the next remove, so that remove acts on a binding that
    // has started replicating.
    TestCDPSMisc.waitForBucketRepl(jsonTableName1, chglogTopicFullName1);

    //remove
    retcode = cmdRemoveCLG(jsonTableName1, chglogTopicFullName1);
    Assert.assertTrue(retcode == 0);
    verifyListCLGExist(jsonTableName1, chglogTopicFullName1, null, null, false);

    //delete the topic
    retcode = deleteStreamTopic(chgTable1, chglogTopicName1);
    Assert.assertTrue(retcode == 0);
    // With the topic deleted, info on the full name must fail, which shows that the add below
    // cannot reuse an existing topic.
    retcode = cmdInfoCLG(chglogTopicFullName1);
    Assert.assertTrue(retcode != 0);

    //add back
    retcode = TestCDPSUtil.setupCDPSReplicaReturnCode(jsonTableName1, chgTable1, chglogTopicFullName1);
    Assert.assertEquals(0, retcode);
    TestCDPSMisc.waitForBucketRepl(jsonTableName1, chglogTopicFullName1);

    return;
  }



  /**
   * The first replace call, with its fourth argument false, must return non-zero. The second, with
   * true, creates the stream, whose info must then report autocreate true and 34 partitions. The
   * path /tmp/noStream1 is shared with testRemoveNoStream, which recreates it for its own use.
   */
  @Test
  public void testStreamAutoCreate() throws Exception {
    String chgStream1 = "/tmp/noStream1";
    String chgStreamNoDir1 = "noStream1";

    int retcode = 0;
    retcode = TestCDPSUtil.replaceStreamTableThrow(chgStream1, true, 34, false, false);
    Assert.assertTrue(retcode != 0);
    retcode = TestCDPSUtil.replaceStreamTableThrow(chgStream1, true, 34, true, false);

    String[] colChglog = {"autocreate", "defaultpartitions"};
    String[] valChglog = {"true", "34"};
    verifyInfoStreamTable(chgStream1, colChglog, valChglog);

    return;
  }



  /**
   * Binds a changelog, then deletes its destination stream. The changelog row must still be listed
   * on the source table, and remove must still succeed and clear it.
   */
  @Test
  public void testRemoveNoStream() throws Exception {
    String chgStream1 = "/tmp/noStream1";
    String chgStreamNoDir1 = "noStream1";
    TestCDPSUtil.replaceStreamTable(chgStream1, true, 24);

    String[] colChglog = {"ischangelog", "defaultpartitions"};
    String[] valChglog = {"true", "24"};
    verifyInfoStreamTable(chgStream1, colChglog, valChglog);

    String chgJson1 = "/tmp/noJson1";
    String chgJsonNoDir1 = "noJson1";
    TestCDPSUtil.replaceScfJsonTable(testAdmin, chgJson1);

    int retcode = 0;
    String chgTopicFullName1 = chgStream1 + ":" + chgJsonNoDir1;
    retcode = TestCDPSUtil.setupCDPSReplicaReturnCode(chgJson1, chgStream1, chgTopicFullName1);
    Assert.assertTrue(retcode == 0);
    verifyListCLGExist(chgJson1, chgTopicFullName1, null, null, true);

    retcode = deleteStreamTable(chgStream1);
    Assert.assertTrue(retcode == 0);

    // The stream is gone, yet the source table still lists the changelog, so the binding is still
    // recorded on the table side.
    verifyListCLGExist(chgJson1, chgTopicFullName1, null, null, true);
    //can delete the changelog even no changelog stream on disk
    retcode = cmdRemoveCLG(chgJson1, chgTopicFullName1);
    Assert.assertTrue(retcode == 0);
    verifyListCLGExist(chgJson1, chgTopicFullName1, null, null, false);
    return;
  }

  /**
   * Runs the JSON list and reports whether the raw output contains the substring error anywhere.
   * Any field name or value with that text counts, so this is a coarse text check rather than a
   * parse.
   */
  public static boolean hasErrorCLGList(String srcTable) throws Exception {

    String cmd = new String("maprcli table changelog list -refreshnow true -path " + srcTable + " -json");
    String retstr = DBTests.ExecuteShellCmd(cmd);
    _logger.info(retstr);
    return retstr.contains("error");
  }


  /**
   * Walks the -useexistingtopic flag through three states. Adding with the flag before the topic
   * exists returns 0, but the list then reports an error. Adding without the flag after creating
   * the topic also returns 0 with an error. Only with the topic present and the flag set does the
   * list come back without error. Each failing binding is removed, so the next add starts from an
   * unbound table.
   */
  @Test
  public void testUseExistingTopic() throws Exception {

    String chgStream1 = "/tmp/chgExistTopic1";
    TestCDPSUtil.replaceStreamTable(chgStream1, true, 1);

    String chgJson1 = "/tmp/jsonExistingTopic1";
    String topicName = "jsonExistingTopic1";
    TestCDPSUtil.replaceScfJsonTable(testAdmin, chgJson1);

    int retcode = 0;
    String cmd = "maprcli table changelog add -path " + chgJson1 + " -changelog " + chgStream1 + ":" + topicName + " -useexistingtopic true";
    retcode = DBTests.ExecuteShellCmdAndGetReturnCode(cmd);
    Assert.assertTrue(retcode == 0);
    boolean hasErr = hasErrorCLGList(chgJson1);
    // An exit code of 0 is not enough here: the error appears only in the list output, so
    // hasErrorCLGList is the real check.
    Assert.assertTrue(hasErr);
    retcode = cmdRemoveCLG(chgJson1, chgStream1 + ":" + topicName);
    Assert.assertTrue(retcode == 0);


    retcode = createStreamTopic(chgStream1, topicName);
    Assert.assertTrue(retcode == 0);
    cmd = "maprcli table changelog add -path " + chgJson1 + " -changelog " + chgStream1 + ":" + topicName;
    retcode = DBTests.ExecuteShellCmdAndGetReturnCode(cmd);
    Assert.assertTrue(retcode == 0);

    hasErr = hasErrorCLGList(chgJson1);
    Assert.assertTrue(hasErr);
    retcode = cmdRemoveCLG(chgJson1, chgStream1 + ":" + topicName);
    Assert.assertTrue(retcode == 0);

    cmd = "maprcli table changelog add -path " + chgJson1 + " -changelog " + chgStream1 + ":" + topicName + " -useexistingtopic true";
    retcode = DBTests.ExecuteShellCmdAndGetReturnCode(cmd);
    Assert.assertTrue(retcode == 0);

    hasErr = hasErrorCLGList(chgJson1);
    // The topic exists and the flag is set, so no error text may appear.
    Assert.assertTrue(!hasErr);

    return;
  }


  /**
   * Adds one changelog under /tmp and one under a top-level /chginfo directory, and requires the
   * info table column to equal the exact source path in each case.
   */
  @Test
  public void testChangelogInfo() throws Exception {

    String dirChgInfo = "/chginfo";
    String dstChgInfo = "/chginfo/dst1";
    String srcChgInfo = "/chginfo/src1";
    String topicChgInfo = "src1";

    String tmpdirChgInfo = "/tmp/chginfo";
    String tmpdstChgInfo = "/tmp/chginfo/dst2";
    String tmpsrcChgInfo = "/tmp/chginfo/src2";
    String tmptopicChgInfo = "src2";

    // The rm exit codes are overwritten without being checked, since the directories may be
    // absent; only the mkdir results are asserted.
    int retcode = cmdRmdir(dirChgInfo);
    retcode = cmdRmdir(tmpdirChgInfo);
    retcode = cmdMkdir(dirChgInfo);
    Assert.assertTrue(0 == retcode);
    retcode = cmdMkdir(tmpdirChgInfo);
    Assert.assertTrue(0 == retcode);

    TestCDPSUtil.replaceStreamTable(dstChgInfo, true, 1);
    TestCDPSUtil.replaceStreamTable(tmpdstChgInfo, true, 1);
    TestCDPSUtil.replaceScfJsonTable(testAdmin, srcChgInfo);
    TestCDPSUtil.replaceScfJsonTable(testAdmin, tmpsrcChgInfo);

    //ordinary table path
    retcode = TestCDPSUtil.setupCDPSReplicaReturnCode(tmpsrcChgInfo, tmpdstChgInfo, tmpdstChgInfo + ":" + tmptopicChgInfo);
    Assert.assertTrue(retcode == 0);
    String[] colChglog = {"table"};
    String[] valChglog = {tmpsrcChgInfo};
    verifyInfoCLG(tmpdstChgInfo + ":" + tmptopicChgInfo, tmpsrcChgInfo, colChglog, valChglog);

    //table path using /chginfo/src1
    retcode = TestCDPSUtil.setupCDPSReplicaReturnCode(srcChgInfo, dstChgInfo, dstChgInfo + ":" + topicChgInfo);
    Assert.assertTrue(retcode == 0);
    colChglog = new String[]{"table"};
    valChglog = new String[]{srcChgInfo};
    verifyInfoCLG(dstChgInfo + ":" + topicChgInfo, srcChgInfo, colChglog, valChglog);

  }


  /**
   * Runs a fixed set of nine malformed inputs against add, edit, pause, resume, info and remove,
   * each expected to fail, followed by one valid call that must succeed. The valid calls run in
   * order (add, throttle, pause, resume, info, then remove), so each acts on the state the
   * previous one created.
   */
  @Test
  public void testInvalidStreamTopic() throws Exception {

    String validStream1 = "/tmp/validStream1";
    String validStreamNoDir1 = "validStream1";
    TestCDPSUtil.replaceStreamTable(validStream1, false, 2);

    String[] colChglog = {"ischangelog", "defaultpartitions"};
    String[] valChglog = {"false", "2"};
    verifyInfoStreamTable(validStream1, colChglog, valChglog);

    String nonExistStream1 = "/tmp/nonExistStream1";
    String nonExistStreamNoDir1 = "nonExistStream1";

    String chgStream1 = "/tmp/chgStream1";
    String chgStreamNoDir1 = "chgStream1";
    TestCDPSUtil.replaceStreamTable(chgStream1, true, 4);

    colChglog = new String[]{"ischangelog", "defaultpartitions"};
    valChglog = new String[]{"true", "4"};
    verifyInfoStreamTable(chgStream1, colChglog, valChglog);

    String validJson1 = "/tmp/validJson1";
    String validJsonNoDir1 = "validJson1";
    TestCDPSUtil.replaceScfJsonTable(testAdmin, validJson1);

    String nonExistJson1 = "/tmp/nonExistJson1";
    String nonExistJsonNoDir1 = "nonExistJson1";

    String chgJson1 = "/tmp/chgJson1";
    String chgJsonNoDir1 = "chgJson1";
    TestCDPSUtil.replaceScfJsonTable(testAdmin, chgJson1);

    // A quoted string of punctuation used as a name that must be rejected both as a topic part and
    // as a stream part.
    String wrongStr = "\"a#$%^&\"";

    int retcode = 0;

    // Failure cases in order: source table missing, stream missing, source is a stream,
    // destination is a JSON table, destination is an ordinary stream, empty stream part, empty
    // topic part, bad topic text, bad stream text.
    retcode = TestCDPSUtil.setupCDPSReplicaReturnCode(nonExistJson1, chgStream1, chgStream1 + ":" + nonExistJsonNoDir1);
    Assert.assertTrue(retcode != 0);

    retcode = TestCDPSUtil.setupCDPSReplicaReturnCode(chgJson1, nonExistStream1, nonExistStream1 + ":" + chgJsonNoDir1);
    Assert.assertTrue(retcode != 0);

    retcode = TestCDPSUtil.setupCDPSReplicaReturnCode(validStream1, chgStream1, chgStream1 + ":" + validStreamNoDir1);
    Assert.assertTrue(retcode != 0);

    retcode = TestCDPSUtil.setupCDPSReplicaReturnCode(chgJson1, validJson1, validJson1 + ":" + chgJsonNoDir1);
    Assert.assertTrue(retcode != 0);

    retcode = TestCDPSUtil.setupCDPSReplicaReturnCode(chgJson1, validStream1, validStream1 + ":" + chgJsonNoDir1);
    Assert.assertTrue(retcode != 0);

    retcode = TestCDPSUtil.setupCDPSReplicaReturnCode(chgJson1, chgStream1, ":" + chgJsonNoDir1);
    Assert.assertTrue(retcode != 0);

    retcode = TestCDPSUtil.setupCDPSReplicaReturnCode(chgJson1, chgStream1, chgStream1 + ":");
    Assert.assertTrue(retcode != 0);

    retcode = TestCDPSUtil.setupCDPSReplicaReturnCode(chgJson1, chgStream1, chgStream1 + ":" + wrongStr);
    Assert.assertTrue(retcode != 0);

    retcode = TestCDPSUtil.setupCDPSReplicaReturnCode(chgJson1, chgStream1, wrongStr + ":" + chgJsonNoDir1);
    Assert.assertTrue(retcode != 0);

    String chgTopicFullName1 = chgStream1 + ":" + chgJsonNoDir1;
    retcode = TestCDPSUtil.setupCDPSReplicaReturnCode(chgJson1, chgStream1, chgTopicFullName1);
    Assert.assertTrue(retcode == 0);

    //edit changelog
    retcode = cmdEditThrottleCLG(nonExistJson1, chgStream1 + ":" + nonExistJson1, true);
    Assert.assertTrue(retcode != 0);

    retcode = cmdEditThrottleCLG(chgJson1, nonExistStream1 + ":" + chgJsonNoDir1, true);
    Assert.assertTrue(retcode != 0);

    retcode = cmdEditThrottleCLG(validStream1, chgStream1 + ":" + validStreamNoDir1, true);
    Assert.assertTrue(retcode != 0);

    retcode = cmdEditThrottleCLG(chgJson1, validJson1 + ":" + chgJsonNoDir1, true);
    Assert.assertTrue(retcode != 0);

    retcode = cmdEditThrottleCLG(chgJson1, validStream1 + ":" + chgJsonNoDir1, true);
    Assert.assertTrue(retcode != 0);

    retcode = cmdEditThrottleCLG(chgJson1, ":" + chgJsonNoDir1, true);
    Assert.assertTrue(retcode != 0);

    retcode = cmdEditThrottleCLG(chgJson1, chgStream1 + ":", true);
    Assert.assertTrue(retcode != 0);

    retcode = cmdEditThrottleCLG(chgJson1, chgStream1 + ":" + wrongStr, true);
    Assert.assertTrue(retcode != 0);

    retcode = cmdEditThrottleCLG(chgJson1, wrongStr + ":" + chgJsonNoDir1, true);
    Assert.assertTrue(retcode != 0);

    retcode = cmdEditThrottleCLG(chgJson1, chgTopicFullName1, true);
    Assert.assertTrue(retcode == 0);

    //list changelog
    retcode = cmdListCLG(nonExistJson1);
    Assert.assertTrue(retcode != 0);

    // Listing a plain JSON table succeeds, while a stream path or a malformed name must fail.
    retcode = cmdListCLG(validJson1);
    Assert.assertTrue(retcode == 0);
    retcode = cmdListCLG(validStream1);
    Assert.assertTrue(retcode != 0);
    retcode = cmdListCLG(wrongStr);
    Assert.assertTrue(retcode != 0);
    retcode = cmdListCLG(chgJson1);
    Assert.assertTrue(retcode == 0);

    //pause changelog
    retcode = cmdPauseCLG(nonExistJson1, chgStream1 + ":" + nonExistJsonNoDir1);
    Assert.assertTrue(retcode != 0);

    retcode = cmdPauseCLG(chgJson1, nonExistStream1 + ":" + chgJsonNoDir1);
    Assert.assertTrue(retcode != 0);

    retcode = cmdPauseCLG(validStream1, chgStream1 + ":" + validStreamNoDir1);
    Assert.assertTrue(retcode != 0);

    retcode = cmdPauseCLG(chgJson1, validJson1 + ":" + chgJsonNoDir1);
    Assert.assertTrue(retcode != 0);

    retcode = cmdPauseCLG(chgJson1, validStream1 + ":" + chgJsonNoDir1);
    Assert.assertTrue(retcode != 0);

    retcode = cmdPauseCLG(chgJson1, ":" + chgJsonNoDir1);
    Assert.assertTrue(retcode != 0);

    retcode = cmdPauseCLG(chgJson1, chgStream1 + ":");
    Assert.assertTrue(retcode != 0);

    retcode = cmdPauseCLG(chgJson1, chgStream1 + ":" + wrongStr);
    Assert.assertTrue(retcode != 0);

    retcode = cmdPauseCLG(chgJson1, wrongStr + ":" + chgJsonNoDir1);
    Assert.assertTrue(retcode != 0);

    // Valid pause; it has to succeed so that the valid resume below has something to resume.
    retcode = cmdPauseCLG(chgJson1, chgTopicFullName1);
    Assert.assertTrue(retcode == 0);

    //resume change
    retcode = cmdResumeCLG(nonExistJson1, chgStream1 + ":" + nonExistJsonNoDir1);
    Assert.assertTrue(retcode != 0);

    retcode = cmdResumeCLG(chgJson1, nonExistStream1 + ":" + chgJsonNoDir1);
    Assert.assertTrue(retcode != 0);

    retcode = cmdResumeCLG(validStream1, chgStream1 + ":" + validStreamNoDir1);
    Assert.assertTrue(retcode != 0);

    retcode = cmdResumeCLG(chgJson1, validJson1 + ":" + chgJsonNoDir1);
    Assert.assertTrue(retcode != 0);

    retcode = cmdResumeCLG(chgJson1, validStream1 + ":" + chgJsonNoDir1);
    Assert.assertTrue(retcode != 0);

    retcode = cmdResumeCLG(chgJson1, ":" + chgJsonNoDir1);
    Assert.assertTrue(retcode != 0);

    retcode = cmdResumeCLG(chgJson1, chgStream1 + ":");
    Assert.assertTrue(retcode != 0);

    retcode = cmdResumeCLG(chgJson1, chgStream1 + ":" + wrongStr);
    Assert.assertTrue(retcode != 0);

    retcode = cmdResumeCLG(chgJson1, wrongStr + ":" + chgJsonNoDir1);
    Assert.assertTrue(retcode != 0);

    retcode = cmdResumeCLG(chgJson1, chgTopicFullName1);
    Assert.assertTrue(retcode == 0);

    //info change
    retcode = cmdInfoCLG(chgStream1 + ":" + nonExistJsonNoDir1);
    Assert.assertTrue(retcode != 0);

    retcode = cmdInfoCLG(nonExistStream1 + ":" + chgJsonNoDir1);
    Assert.assertTrue(retcode != 0);

    retcode = cmdInfoCLG(chgStream1 + ":" + validStreamNoDir1);
    Assert.assertTrue(retcode != 0);

    retcode = cmdInfoCLG(validJson1 + ":" + chgJsonNoDir1);
    Assert.assertTrue(retcode != 0);

    retcode = cmdInfoCLG(validStream1 + ":" + chgJsonNoDir1);
    Assert.assertTrue(retcode != 0);

    retcode = cmdInfoCLG(":" + chgJsonNoDir1);
    Assert.assertTrue(retcode != 0);

    retcode = cmdInfoCLG(chgStream1 + ":");
    Assert.assertTrue(retcode != 0);

    retcode = cmdInfoCLG(chgStream1 + ":" + wrongStr);
    Assert.assertTrue(retcode != 0);

    retcode = cmdInfoCLG(wrongStr + ":" + chgJsonNoDir1);
    Assert.assertTrue(retcode != 0);

    retcode = cmdInfoCLG(chgTopicFullName1);
    Assert.assertTrue(retcode == 0);


    //remove changelog
    retcode = cmdRemoveCLG(nonExistJson1, chgStream1 + ":" + nonExistJsonNoDir1);
    Assert.assertTrue(retcode != 0);

    retcode = cmdRemoveCLG(chgJson1, nonExistStream1 + ":" + chgJsonNoDir1);
    Assert.assertTrue(retcode != 0);

    retcode = cmdRemoveCLG(validStream1, chgStream1 + ":" + validStreamNoDir1);
    Assert.assertTrue(retcode != 0);

    retcode = cmdRemoveCLG(chgJson1, validJson1 + ":" + chgJsonNoDir1);
    Assert.assertTrue(retcode != 0);

    retcode = cmdRemoveCLG(chgJson1, validStream1 + ":" + chgJsonNoDir1);
    Assert.assertTrue(retcode != 0);

    retcode = cmdRemoveCLG(chgJson1, ":" + chgJsonNoDir1);
    Assert.assertTrue(retcode != 0);

    retcode = cmdRemoveCLG(chgJson1, chgStream1 + ":");
    Assert.assertTrue(retcode != 0);

    retcode = cmdRemoveCLG(chgJson1, chgStream1 + ":" + wrongStr);
    Assert.assertTrue(retcode != 0);

    retcode = cmdRemoveCLG(chgJson1, wrongStr + ":" + chgJsonNoDir1);
    Assert.assertTrue(retcode != 0);

    // Remove comes last, so the info call before it could still find the binding.
    retcode = cmdRemoveCLG(chgJson1, chgTopicFullName1);
    Assert.assertTrue(retcode == 0);

    return;
  }


  /**
   * Checks a whole-row change record. The header must be a SET for strRowId with an op timestamp
   * above zero, and the first node must carry the entire input document at the root path with
   * exactly that header timestamp. Only the first node is read, so extra nodes are not inspected.
   */
  public static void verifyColumnDataThroughIter1(String strRowId, ChangeDataRecord cdr, Document rec, boolean isDebug) throws IOException {

    if (isDebug) {
      TestCDPSUtil.printCDRec(cdr);
    }
    System.out.println("-----input rec " + rec);
    TestCDPSUtil.verifyHead(cdr, true, strRowId,
            TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0L /*opTime*/, ChangeOp.SET);

    // The header timestamp is captured so that each node can be required to equal it.
    long opTime = cdr.getOpTimestamp();

    Iterator<KeyValue<org.ojai.FieldPath, org.ojai.store.cdc.ChangeNode>> cdrItr = cdr.iterator();
    TestCDPSUtil.assertNodeEquals(cdrItr.next().getValue(), TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
            ChangeEvent.NODE, ChangeOp.SET, opTime, null, (Value) rec);

    return;
  }


  /**
   * Checks a MERGE record whose first three nodes are a.b.c, g and x.y.z.w, in that order. Each
   * node has the op from cops at the same index and the value read from rec at that path. cops
   * needs at least three entries; for row6 in testCLGAddColumns it is SET, DELETE, SET because
   * that row has no g.
   */
  public static void verifyColumnDataThroughIter2(String strRowId, ChangeDataRecord cdr,
                                                  Document rec, boolean isDebug, ChangeOp[] cops) throws IOException {

    if (isDebug) {
      TestCDPSUtil.printCDRec(cdr);
    }
    System.out.println("-----input rec " + rec);
    TestCDPSUtil.verifyHead(cdr, true, strRowId,
            TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0L /*opTime*/, ChangeOp.MERGE);

    long opTime = cdr.getOpTimestamp();

    Iterator<KeyValue<org.ojai.FieldPath, org.ojai.store.cdc.ChangeNode>> cdrItr = cdr.iterator();
    TestCDPSUtil.assertNodeEquals(cdrItr.next().getValue(), TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
            ChangeEvent.NODE, cops[0], opTime, "a.b.c", rec.getValue("a.b.c"));
    TestCDPSUtil.assertNodeEquals(cdrItr.next().getValue(), TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
            ChangeEvent.NODE, cops[1], opTime, "g", rec.getValue("g"));
    TestCDPSUtil.assertNodeEquals(cdrItr.next().getValue(), TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
            ChangeEvent.NODE, cops[2], opTime, "x.y.z.w", rec.getValue("x.y.z.w"));

    return;
  }

  /**
   * Checks a MERGE record whose nodes follow fieldnames in order. Each node is a SET carrying the
   * value rec holds at that path, with the header timestamp; with g.map.f6A and x.y.z.w.f6A, two
   * nodes are read.
   */
  public static void verifyColumnDataThroughIter3(String strRowId, ChangeDataRecord cdr, Document rec,
                                                  boolean isDebug, String[] fieldnames) throws IOException {
    if (isDebug) {
      TestCDPSUtil.printCDRec(cdr);
    }
    System.out.println("-----input rec " + rec);
    TestCDPSUtil.verifyHead(cdr, true, strRowId,
            TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0L /*opTime*/, ChangeOp.MERGE);
    long opTime = cdr.getOpTimestamp();
    Iterator<KeyValue<org.ojai.FieldPath, org.ojai.store.cdc.ChangeNode>> cdrItr = cdr.iterator();
    for (int i = 0; i < fieldnames.length; i++) {
      TestCDPSUtil.assertNodeEquals(cdrItr.next().getValue(), TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
              ChangeEvent.NODE, ChangeOp.SET, opTime, fieldnames[i], rec.getValue(fieldnames[i]));
    }
    return;
  }


  /**
   * Attaches a changelog in paused state to a table with 20 existing rows. While paused, the
   * consumer is expected to get nothing; after resume, all 20 rows are expected. A second pause
   * holds back 10 rewrites until the next resume delivers exactly 10.
   */
  @Test
  public void testCLGAddPause() throws Exception {
    List<Document> presetValuesScf = new ArrayList<Document>();

    String jsrc1 = "/tmp/jsrc1";
    String chglogdst1 = "/tmp/chglogdst1";
    String topicFullName = chglogdst1 + ":jsrc1";

    TestCDPSUtil.replaceStreamTable(chglogdst1, true, 1);

    TestCDPSUtil.replaceScfJsonTable(testAdmin, jsrc1);
    Table jsonTable = MapRDBImpl.getTable(jsrc1);

    String rowid = null;
    Document rec = new DBDocumentImpl();
    rec.set("dummyf1", 10).set("dummyf2", 20);
    for (int i = 0; i < 20; i++) {
      jsonTable.insertOrReplace("row" + i, rec);
      jsonTable.flush();
    }
    // Set up with true as the fourth argument; the list check right after expects paused true, so
    // the binding starts out paused.
    TestCDPSUtil.setupCDPSReplicaWithColumns(jsrc1, chglogdst1, topicFullName, true, null);

    String[] colChglog = {"paused"};
    String[] valChglog = {"true"};
    verifyListCLG(jsrc1, topicFullName, colChglog, valChglog);

    List<ConsumerRecord<byte[], ChangeDataRecord>> getListScf = null;
    ConsumerRecord<byte[], ChangeDataRecord> crec = null;
    KafkaConsumer<byte[], ChangeDataRecord> consumerScf = null;
    ChangeDataRecord cdr = null;
    Document putrec = null;

    consumerScf = TestCDPSUtil.startConsumer(topicFullName);
    // Requests 20 records with the default break setting. While paused the expected list is empty,
    // so this call has to return without them.
    getListScf = TestCDPSUtil.fetchChangeDataWithBreak(20, consumerScf, TestCDPSUtil.Default_BreakNum);
    Assert.assertEquals(0, getListScf.size());


    resumeCLG(topicFullName, jsrc1);
    //verify the binding
    getListScf = TestCDPSUtil.fetchChangeDataWithBreak(20, consumerScf, TestCDPSUtil.Default_BreakNum);
    Assert.assertEquals(20, getListScf.size());

    // pauseCLG waits for the list to show paused true, so the ten writes below happen only after
    // the pause is in effect.
    pauseCLG(topicFullName, jsrc1);

    for (int i = 0; i < 10; i++) {
      jsonTable.insertOrReplace("row" + i, rec);
      jsonTable.flush();
    }

    getListScf = TestCDPSUtil.fetchChangeDataWithBreak(10, consumerScf, TestCDPSUtil.Default_BreakNum);
    Assert.assertEquals(0, getListScf.size());

    resumeCLG(topicFullName, jsrc1);
    getListScf = TestCDPSUtil.fetchChangeDataWithBreak(10, consumerScf, TestCDPSUtil.Default_BreakNum);
    Assert.assertEquals(10, getListScf.size());

    consumerScf.close();
    jsonTable.close();
  }


  /**
   * Covers six previous-value settings: default, $NONE, $MUTATED, $ROW, an explicit field list,
   * and a column filter combined with a field list. The set runs once on single-family tables and
   * once on tables split into several families, checking both the list output and the debug info
   * output.
   */
  @Test
  public void testAddPrevValue() throws Exception {

    String colFields = "a,b.c,d.e.f";
    String prevColFields = "a.m1,a.m2,b.c,d.e,x.y.z";

    int retcode = 0;
    String colChglogsrc[] = null;
    String valChglogsrc[] = null;
    String colChglogdst[] = null;
    String valChglogdst[] = null;

    //single column family tables
    String chgTablePrev1 = "/tmp/chgAddPrev1";

    String jsonTableNoPrev1 = "/tmp/jsonAddNoPrev1";
    String jsonTablePrevNone1 = "/tmp/jsonAddPrevNone1";
    String jsonTablePrevMutated1 = "/tmp/jsonAddPrevMutated1";
    String jsonTablePrevRow1 = "/tmp/jsonAddPrevRow1";
    String jsonTablePrevColumns1 = "/tmp/jsonAddPrevColumns1";
    String jsonTableColPrevColumns1 = "/tmp/jsonAddColPrevColumns1";

    String chglogTopicNameNoPrev1 = "jsonAddNoPrev1";
    String chglogTopicNamePrevNone1 = "jsonAddPrevNone1";
    String chglogTopicNamePrevMutated1 = "jsonAddPrevMutated1";
    String chglogTopicNamePrevRow1 = "jsonAddPrevRow1";
    String chglogTopicNamePrevColumns1 = "jsonAddPrevColumns1";
    String chglogTopicNameColPrevColumns1 = "jsonAddColPrevColumns1";

    String chglogTopicFullNameNoPrev1 = chgTablePrev1 + ":jsonAddNoPrev1";
    String chglogTopicFullNamePrevNone1 = chgTablePrev1 + ":jsonAddPrevNone1";
    String chglogTopicFullNamePrevMutated1 = chgTablePrev1 + ":jsonAddPrevMutated1";
    String chglogTopicFullNamePrevRow1 = chgTablePrev1 + ":jsonAddPrevRow1";
    String chglogTopicFullNamePrevColumns1 = chgTablePrev1 + ":jsonAddPrevColumns1";
    String chglogTopicFullNameColPrevColumns1 = chgTablePrev1 + ":jsonAddColPrevColumns1";

    TestCDPSUtil.replaceScfJsonTable(testAdmin, jsonTableNoPrev1);
    TestCDPSUtil.replaceScfJsonTable(testAdmin, jsonTablePrevNone1);
    TestCDPSUtil.replaceScfJsonTable(testAdmin, jsonTablePrevMutated1);
    TestCDPSUtil.replaceScfJsonTable(testAdmin, jsonTablePrevRow1);
    TestCDPSUtil.replaceScfJsonTable(testAdmin, jsonTablePrevColumns1);
    TestCDPSUtil.replaceScfJsonTable(testAdmin, jsonTableColPrevColumns1);

    TestCDPSUtil.replaceStreamTable(chgTablePrev1, true, 1);

    //1. previous default $NONE
    retcode = TestCDPSUtil.setupCDPSReplicaReturnCode(jsonTableNoPrev1, chgTablePrev1, chglogTopicFullNameNoPrev1);
    Assert.assertEquals(0, retcode);

    verifyListCLGExist(jsonTableNoPrev1, chglogTopicFullNameNoPrev1, colChglogsrc, valChglogsrc, true);
    verifyInfoCLGDebug(chglogTopicFullNameNoPrev1, jsonTableNoPrev1, colChglogsrc, valChglogsrc, true);

    //2. previous $NONE
    valChglogsrc = new String[]{"$NONE"};
    // The value is passed wrapped in single quotes while the expected text is the bare $NONE, so
    // the quotes are not part of what the list shows.
    retcode = TestCDPSUtil.setupCDPSReplicaReturnCode(jsonTablePrevNone1, chgTablePrev1, chglogTopicFullNamePrevNone1, "'$NONE'");
    Assert.assertEquals(0, retcode);
    verifyListCLGExist(jsonTablePrevNone1, chglogTopicFullNamePrevNone1, colChglogsrc, valChglogsrc, true);
    verifyInfoCLGDebug(chglogTopicFullNamePrevNone1, jsonTablePrevNone1, colChglogsrc, valChglogsrc, true);


    //3. previous $MUTATED
    valChglogsrc = new String[]{"$MUTATED"};
    retcode = TestCDPSUtil.setupCDPSReplicaReturnCode(jsonTablePrevMutated1, chgTablePrev1, chglogTopicFullNamePrevMutated1, "'$MUTATED'");
    Assert.assertEquals(0, retcode);
    verifyListCLGExist(jsonTablePrevMutated1, chglogTopicFullNamePrevMutated1, colChglogsrc, valChglogsrc, true);
    verifyInfoCLGDebug(chglogTopicFullNamePrevMutated1, jsonTablePrevMutated1, colChglogsrc, valChglogsrc, true);

    //4. previous $ROW
    valChglogsrc = new String[]{"$ROW"};
    retcode = TestCDPSUtil.setupCDPSReplicaReturnCode(jsonTablePrevRow1, chgTablePrev1, chglogTopicFullNamePrevRow1, "'$ROW'");
    Assert.assertEquals(0, retcode);
    verifyListCLGExist(jsonTablePrevRow1, chglogTopicFullNamePrevRow1, colChglogsrc, valChglogsrc, true);
    verifyInfoCLGDebug(chglogTopicFullNamePrevRow1, jsonTablePrevRow1, colChglogsrc, valChglogsrc, true);

    //5. previous prevColFields
    colChglogsrc = new String[]{"includeColumns"};
    valChglogsrc = new String[]{prevColFields};
    retcode = TestCDPSUtil.setupCDPSReplicaReturnCode(jsonTablePrevColumns1, chgTablePrev1, chglogTopicFullNamePrevColumns1, prevColFields);
    Assert.assertEquals(0, retcode);
    verifyListCLGExist(jsonTablePrevColumns1, chglogTopicFullNamePrevColumns1, colChglogsrc, valChglogsrc, true);
    verifyInfoCLGDebug(chglogTopicFullNamePrevColumns1, jsonTablePrevColumns1, colChglogsrc, valChglogsrc, true);

    //6. Columns and previous prevColFields
    colChglogsrc = new String[]{"Columns", "includeColumns"};
    valChglogsrc = new String[]{colFields, prevColFields};
    colChglogdst = new String[]{"includeColumns"};
    valChglogdst = new String[]{prevColFields};
    // With both a column filter and previous fields, the list shows both settings, but the debug
    // info is checked for includeColumns alone.
    TestCDPSUtil.setupCDPSReplicaWithColumns(jsonTableColPrevColumns1, chgTablePrev1, chglogTopicFullNameColPrevColumns1, false, colFields, prevColFields);
    verifyListCLGExist(jsonTableColPrevColumns1, chglogTopicFullNameColPrevColumns1, colChglogsrc, valChglogsrc, true);
    verifyInfoCLGDebug(chglogTopicFullNameColPrevColumns1, jsonTableColPrevColumns1, colChglogdst, valChglogdst, true);


    //tables with multiple column families
    String chgTablePrev2 = "/tmp/chgAddPrev2";

    String jsonTableNoPrev2 = "/tmp/jsonAddNoPrev2";
    String jsonTablePrevNone2 = "/tmp/jsonAddPrevNone2";
    String jsonTablePrevMutated2 = "/tmp/jsonAddPrevMutated2";
    String jsonTablePrevRow2 = "/tmp/jsonAddPrevRow2";
    String jsonTablePrevColumns2 = "/tmp/jsonAddPrevColumns2";
    String jsonTableColPrevColumns2 = "/tmp/jsonAddColPrevColumns2";

    String chglogTopicNameNoPrev2 = "jsonAddNoPrev2";
    String chglogTopicNamePrevNone2 = "jsonAddPrevNone2";
    String chglogTopicNamePrevMutated2 = "jsonAddPrevMutated2";
    String chglogTopicNamePrevRow2 = "jsonAddPrevRow2";
    String chglogTopicNamePrevColumns2 = "jsonAddPrevColumns2";
    String chglogTopicNameColPrevColumns2 = "jsonAddColPrevColumns2";

    String chglogTopicFullNameNoPrev2 = chgTablePrev2 + ":jsonAddNoPrev2";
    String chglogTopicFullNamePrevNone2 = chgTablePrev2 + ":jsonAddPrevNone2";
    String chglogTopicFullNamePrevMutated2 = chgTablePrev2 + ":jsonAddPrevMutated2";
    String chglogTopicFullNamePrevRow2 = chgTablePrev2 + ":jsonAddPrevRow2";
    String chglogTopicFullNamePrevColumns2 = chgTablePrev2 + ":jsonAddPrevColumns2";
    String chglogTopicFullNameColPrevColumns2 = chgTablePrev2 + ":jsonAddColPrevColumns2";

    // Family paths overlap: a and a.m1, and d and d.e, nest inside each other, and cf7 maps to a
    // path that no field in the test data uses.
    Map<String, String> cfPath = new HashMap<String, String>();
    cfPath.put("cf2", "a");
    cfPath.put("cf3", "a.m1");
    cfPath.put("cf4", "d");
    cfPath.put("cf5", "d.e");
    cfPath.put("cf6", "x");
    cfPath.put("cf7", "notindata");

    TestCDPSUtil.replaceJsonTableWithCFMap(testAdmin, jsonTableNoPrev2, cfPath);
    TestCDPSUtil.replaceJsonTableWithCFMap(testAdmin, jsonTablePrevNone2, cfPath);
    TestCDPSUtil.replaceJsonTableWithCFMap(testAdmin, jsonTablePrevMutated2, cfPath);
    TestCDPSUtil.replaceJsonTableWithCFMap(testAdmin, jsonTablePrevRow2, cfPath);
    TestCDPSUtil.replaceJsonTableWithCFMap(testAdmin, jsonTablePrevColumns2, cfPath);
    TestCDPSUtil.replaceJsonTableWithCFMap(testAdmin, jsonTableColPrevColumns2, cfPath);

    TestCDPSUtil.replaceStreamTable(chgTablePrev2, true, 1);

    //1. previous default $NONE
    colChglogsrc = new String[]{"includeColumns"};
    // On multi-family tables the default case is checked to show includeColumns $NONE, where the
    // single-family run passed null arrays.
    valChglogsrc = new String[]{"$NONE"};
    retcode = TestCDPSUtil.setupCDPSReplicaReturnCode(jsonTableNoPrev2, chgTablePrev2, chglogTopicFullNameNoPrev2);
    Assert.assertEquals(0, retcode);
    verifyListCLGExist(jsonTableNoPrev2, chglogTopicFullNameNoPrev2, colChglogsrc, valChglogsrc, true);
    verifyInfoCLGDebug(chglogTopicFullNameNoPrev2, jsonTableNoPrev2, colChglogsrc, valChglogsrc, true);

    //2. previous $NONE
    retcode = TestCDPSUtil.setupCDPSReplicaReturnCode(jsonTablePrevNone2, chgTablePrev2, chglogTopicFullNamePrevNone2, "'$NONE'");
    Assert.assertEquals(0, retcode);
    verifyListCLGExist(jsonTablePrevNone2, chglogTopicFullNamePrevNone2, colChglogsrc, valChglogsrc, true);
    verifyInfoCLGDebug(chglogTopicFullNamePrevNone2, jsonTablePrevNone2, colChglogsrc, valChglogsrc, true);

    //3. previous $MUTATED
    valChglogsrc = new String[]{"$MUTATED"};
    retcode = TestCDPSUtil.setupCDPSReplicaReturnCode(jsonTablePrevMutated2, chgTablePrev2, chglogTopicFullNamePrevMutated2, "'$MUTATED'");
    Assert.assertEquals(0, retcode);
    verifyListCLGExist(jsonTablePrevMutated2, chglogTopicFullNamePrevMutated2, colChglogsrc, valChglogsrc, true);
    verifyInfoCLGDebug(chglogTopicFullNamePrevMutated2, jsonTablePrevMutated2, colChglogsrc, valChglogsrc, true);


    //4. previous $ROW
    valChglogsrc = new String[]{"$ROW"};
    retcode = TestCDPSUtil.setupCDPSReplicaReturnCode(jsonTablePrevRow2, chgTablePrev2, chglogTopicFullNamePrevRow2, "'$ROW'");
    Assert.assertEquals(0, retcode);
    verifyListCLGExist(jsonTablePrevRow2, chglogTopicFullNamePrevRow2, colChglogsrc, valChglogsrc, true);
    verifyInfoCLGDebug(chglogTopicFullNamePrevRow2, jsonTablePrevRow2, colChglogsrc, valChglogsrc, true);

    //5. previous prevColFields
    colChglogsrc = new String[]{"includeColumns"};
    valChglogsrc = new String[]{prevColFields};
    retcode = TestCDPSUtil.setupCDPSReplicaReturnCode(jsonTablePrevColumns2, chgTablePrev2, chglogTopicFullNamePrevColumns2, prevColFields);
    Assert.assertEquals(0, retcode);
    // For the field list, the JSON output is read and compared with jsonPathStrEquals instead of
    // the text verifier used in the single-family run.
    String[] colPrevCols = cmdListCLGJson(jsonTablePrevColumns2, colChglogsrc);
    Assert.assertEquals(true, TestCDPSUtil.jsonPathStrEquals(prevColFields, colPrevCols[0]));
    colPrevCols = cmdInfoCLGJson(chglogTopicFullNamePrevColumns2, colChglogsrc);
    Assert.assertEquals(true, TestCDPSUtil.jsonPathStrEquals(prevColFields, colPrevCols[0]));

    //6. Columns and previous prevColFields
    colChglogsrc = new String[]{"Columns", "includeColumns"};
    valChglogsrc = new String[]{colFields, prevColFields};
    colChglogdst = new String[]{"includeColumns"};
    valChglogdst = new String[]{prevColFields};
    TestCDPSUtil.setupCDPSReplicaWithColumns(jsonTableColPrevColumns2, chgTablePrev2, chglogTopicFullNameColPrevColumns2, false, colFields, prevColFields);
    colPrevCols = cmdListCLGJson(jsonTableColPrevColumns2, colChglogsrc);
    Assert.assertEquals(true, TestCDPSUtil.jsonPathStrEquals(colFields, colPrevCols[0]));
    Assert.assertEquals(true, TestCDPSUtil.jsonPathStrEquals(prevColFields, colPrevCols[1]));
    colPrevCols = cmdInfoCLGJson(chglogTopicFullNameColPrevColumns2, colChglogdst);
    Assert.assertEquals(true, TestCDPSUtil.jsonPathStrEquals(prevColFields, colPrevCols[0]));

    return;
  }


  /**
   * Attaches a changelog limited to a.b.c, g and x.y.z.w and checks that each record holds only
   * those paths. Rows inserted before the consumer starts give two records, since row2 touches
   * none of the paths. Later inserts and updates give five more, each compared against an expected
   * document kept in presetValuesScf.
   */
  @Test
  public void testCLGAddColumns() throws Exception {

    List<Document> presetValuesScf = new ArrayList<Document>();

    String jsrc1 = "/tmp/jcolsrc1";
    String chglogdst1 = "/tmp/chglogcoldst1";
    String topicFullName = chglogdst1 + ":jcolsrc1";

    TestCDPSUtil.replaceStreamTable(chglogdst1, true, 1);
    TestCDPSUtil.replaceScfJsonTable(testAdmin, jsrc1);

    String rowid = "row1";
    Document rec = new DBDocumentImpl();
    rec.set("a.b.c.f1", "abcv1").set("a.b.c.d.f1", "abcdv1").set("a.e.f1", "aev1").set("g.f1", "gv1").set("h.f1", "gv1").set("c.d.f1", "cdv1").set("x.y.z.w.f1", "xyzwv1").set("x.y.z.f1", "xyzv1");
    Table jsonTable = MapRDBImpl.getTable(jsrc1);
    jsonTable.insertOrReplace(rowid, rec);
    jsonTable.flush();

    // After the full version has been written, the same document object is emptied and refilled
    // with only the filtered fields, to serve as the expected value for row1.
    rec.empty();
    rec.set("a.b.c.f1", "abcv1").set("a.b.c.d.f1", "abcdv1").set("g.f1", "gv1").set("x.y.z.w.f1", "xyzwv1");
    presetValuesScf.add(rec);

    rowid = "row2";
    rec = new DBDocumentImpl();
    rec.set("m.n.f2", "mnv2").set("p.q.r.f2", "pqrv2").set("h.f2", "pqrv2");
    jsonTable.insertOrReplace(rowid, rec);
    jsonTable.flush();

    rowid = "row3";
    rec = new DBDocumentImpl();
    rec.set("a.b.c.f3", "abcv3").set("g.f3", "gv3");
    jsonTable.insertOrReplace(rowid, rec);
    jsonTable.flush();

    presetValuesScf.add(rec);

    String replPaths = "a.b.c,g,x.y.z.w";
    TestCDPSUtil.setupCDPSReplicaWithColumns(jsrc1, chglogdst1, topicFullName, false, replPaths);

    //1. verify changelog info
    verifyInfoCLG(topicFullName, jsrc1, null, null);

    String[] colChglog = new String[]{"Columns"};
    String[] valChglog = new String[]{"a.b.c,g,x.y.z.w"};
    verifyListCLG(jsrc1, chglogdst1, colChglog, valChglog);

    List<ConsumerRecord<byte[], ChangeDataRecord>> getListScf = null;
    ConsumerRecord<byte[], ChangeDataRecord> crec = null;
    KafkaConsumer<byte[], ChangeDataRecord> consumerScf = null;
    ChangeDataRecord cdr = null;
    Document putrec = null;

    consumerScf = TestCDPSUtil.startConsumer(topicFullName);

    //2. 2 puts
    getListScf = TestCDPSUtil.fetchChangeData(2, consumerScf);
    int putId = 0;

    //3. verify 2 puts
    boolean isDebug = true;
    // Records arrive as row1 then row3, matching preset indexes 0 and 1.
    crec = getListScf.get(putId);
    cdr = crec.value();
    putrec = presetValuesScf.get(putId);
    verifyColumnDataThroughIter1("row1", cdr, putrec, isDebug);
    putId++;
    crec = getListScf.get(putId);
    cdr = crec.value();
    putrec = presetValuesScf.get(putId);
    verifyColumnDataThroughIter1("row3", cdr, putrec, isDebug);

    //4. put again
    rowid = "row4";
    rec = new DBDocumentImpl();
    rec.set("a.b.c.f4", "abcv4").set("a.b.c.d.f4", "abcdv4").set("a.e.f4", "aev4").set("g.f4", "gv4").set("h.f4", "gv4").set("c.d.f4", "cdv4").set("x.y.z.w.f4", "xyzwv4").set("x.y.z.f4", "xyzv4");
    jsonTable.insertOrReplace(rowid, rec);
    jsonTable.flush();

    rec.empty();
    rec.set("a.b.c.f4", "abcv4").set("a.b.c.d.f4", "abcdv4").set("g.f4", "gv4").set("x.y.z.w.f4", "xyzwv4");
    presetValuesScf.add(rec);

    rowid = "row5";
    rec = new DBDocumentImpl();
    rec.set("m.n.f5", "mnv5").set("p.q.r.f5", "pqrv5").set("h.f5", "pqrv5");
    jsonTable.insertOrReplace(rowid, rec);
    jsonTable.flush();

    rec.empty();
    // row5 has no filtered fields, yet a record is expected with all three paths deleted, so the
    // expected document holds nulls at a.b.c, g and x.y.z.w.
    rec.setNull("a.b.c").setNull("g").setNull("x.y.z.w");
    presetValuesScf.add(rec);

    rowid = "row6";
    rec = new DBDocumentImpl();
    rec.set("a.b.c.f6", "abcv6").set("x.y.z.w.f6", "xyzwv6");
    jsonTable.insertOrReplace(rowid, rec);
    jsonTable.flush();

    rec.empty();
    // row6 has no g, so that path is expected as a delete between two sets.
    rec.set("a.b.c.f6", "abcv6").setNull("g").set("x.y.z.w.f6", "xyzwv6");
    presetValuesScf.add(rec);

    //5. update row4 and row6
    DocumentMutation mutation = null;

    rowid = "row4";
    mutation = MapRDBImpl.newMutation();
    // Only a.b.c.f4A lies under a filtered path; c.d.f4A is outside the filter, so it is left out
    // of the expected document.
    mutation.set("a.b.c.f4A", "abcv4A").set("c.d.f4A", "c.dv4A");
    jsonTable.update(rowid, mutation);
    jsonTable.flush();

    rec = new DBDocumentImpl();
    rec.empty();
    rec.set("a.b.c.f4A", "abcv4A");
    presetValuesScf.add(rec);

    rowid = "row6";
    mutation = MapRDBImpl.newMutation();
    mutation.set("g.map.f6A", "gmapv6A").set("x.y.z.w.f6A", "xyzwv6A");
    jsonTable.update(rowid, mutation);
    jsonTable.flush();

    rec = new DBDocumentImpl();
    rec.empty();
    rec.set("g.map.f6A", "gmapv6A").set("x.y.z.w.f6A", "xyzwv6A");
    presetValuesScf.add(rec);

    for (int i = 0; i < presetValuesScf.size(); i++) {
      System.out.println("input rec" + i + ": " + presetValuesScf.get(i));
    }

    //6. receive 5 changelog data
    getListScf = TestCDPSUtil.fetchChangeData(5, consumerScf);
    putId = 0;

    //7. verify each field
    crec = getListScf.get(putId);
    cdr = crec.value();
    // Received records are offset by two from presetValuesScf, whose first two entries are row1
    // and row3. Record 0 pairs with index 2 (row4), record 3 with index 5 (the row4 update) and
    // record 4 with index 6 (the row6 update).
    putrec = presetValuesScf.get(putId + 2);
    verifyColumnDataThroughIter2("row4", cdr, putrec, isDebug, new org.ojai.store.cdc.ChangeOp[]{ChangeOp.SET, ChangeOp.SET, ChangeOp.SET});
    putId++;
    crec = getListScf.get(putId);
    cdr = crec.value();
    putrec = presetValuesScf.get(putId + 2);
    verifyColumnDataThroughIter2("row5", cdr, putrec, isDebug, new org.ojai.store.cdc.ChangeOp[]{ChangeOp.DELETE, ChangeOp.DELETE, ChangeOp.DELETE});
    putId++;
    crec = getListScf.get(putId);
    cdr = crec.value();
    putrec = presetValuesScf.get(putId + 2);
    verifyColumnDataThroughIter2("row6", cdr, putrec, isDebug, new org.ojai.store.cdc.ChangeOp[]{ChangeOp.SET, ChangeOp.DELETE, ChangeOp.SET});
    putId++;
    crec = getListScf.get(putId);
    cdr = crec.value();
    putrec = presetValuesScf.get(putId + 2);
    verifyColumnDataThroughIter3("row4", cdr, putrec, isDebug, new String[]{"a.b.c.f4A"});
    putId++;
    crec = getListScf.get(putId);
    cdr = crec.value();
    putrec = presetValuesScf.get(putId + 2);
    verifyColumnDataThroughIter3("row6", cdr, putrec, isDebug, new String[]{"g.map.f6A", "x.y.z.w.f6A"});

    jsonTable.close();
    return;
  }


  /**
   * Verifies that whole-row records stay complete while the table's families change. A family cf3
   * at e.f is added, then cf2 at c.d is renamed to cf22, and after each change a new insert must
   * arrive as a SET carrying the full document.
   */
  @Test
  public void testCLGChangeColumns() throws Exception {

    List<Document> presetValuesScf = new ArrayList<Document>();

    String jsrc1 = "/tmp/jcolsrc2";
    String chglogdst1 = "/tmp/chglogcoldst2";
    String topicFullName = chglogdst1 + ":jcolsrc2";

    TestCDPSUtil.replaceStreamTable(chglogdst1, true, 1);
    Map<String, String> cfPath = new HashMap<String, String>();
    cfPath.put("cf2", "c.d");
    TestCDPSUtil.replaceJsonTableWithCFMap(testAdmin, jsrc1, cfPath);

    String rowid = "row1";
    Document rec = new DBDocumentImpl();
    rec.set("a.b.m1.data1", "abmd1").set("c.d.m1.int1", 101);
    Table jsonTable = MapRDBImpl.getTable(jsrc1);
    jsonTable.insertOrReplace(rowid, rec);
    jsonTable.flush();

    TestCDPSUtil.setupCDPSReplicaWithColumns(jsrc1, chglogdst1, topicFullName, false, null);

    //1. verify changelog info
    verifyInfoCLG(topicFullName, jsrc1, null, null);

    List<ConsumerRecord<byte[], ChangeDataRecord>> getListScf = null;
    ConsumerRecord<byte[], ChangeDataRecord> crec = null;
    KafkaConsumer<byte[], ChangeDataRecord> consumerScf = null;
    System.out.println("input " + rowid + ": " + rec);
    boolean isDebug = true;
    ChangeDataRecord cdr = null;

    consumerScf = TestCDPSUtil.startConsumer(topicFullName);

    //2. 1 put
    getListScf = TestCDPSUtil.fetchChangeData(1, consumerScf);
    crec = getListScf.get(0);
    cdr = crec.value();

    //3. verify 1 put
    verifyColumnDataThroughIter1(rowid, cdr, rec, isDebug);

    //4. add cf
    FieldPath P_CF3 = FieldPath.parseFrom("e.f");
    FamilyDescriptor familyDesc = MapRDBImpl.newFamilyDescriptor().setName("cf3").setJsonFieldPath(P_CF3).setCompression(FamilyDescriptor.Compression.None);
    org.apache.hadoop.fs.Path jsrcPath = new org.apache.hadoop.fs.Path(jsrc1);
    // Adds cf3 at e.f while the changelog is active; the row2 record that follows must include the
    // e.f field.
    testAdmin.addFamily(jsrcPath, familyDesc);

    rowid = "row2";
    rec = new DBDocumentImpl();
    rec.set("a.b.m1.data2", "abm1d2").set("c.d.m1.int2", 102).set("e.f.str2", "efs2");
    jsonTable.insertOrReplace(rowid, rec);
    jsonTable.flush();

    System.out.println("input " + rowid + ": " + rec);

    //5. 1 put
    getListScf = TestCDPSUtil.fetchChangeData(1, consumerScf);
    crec = getListScf.get(0);
    cdr = crec.value();

    //6. verify 1 put
    verifyColumnDataThroughIter1(rowid, cdr, rec, isDebug);
    System.out.println("--- Passed the CF add test ---");

    String[] colChglog = new String[]{"cfname"};
    String[] valChglog = new String[]{"cf2"};
    verifyTableCFList(jsrc1, "c.d", colChglog, valChglog, true);
    FieldPath P_CF2 = FieldPath.parseFrom("c.d");
    familyDesc = MapRDBImpl.newFamilyDescriptor().setName("cf22").setJsonFieldPath(P_CF2).setCompression(FamilyDescriptor.Compression.None);
    // Renames cf2 to cf22 while keeping path c.d; the cf list must show the new name before row3
    // is written.
    testAdmin.alterFamily(jsrcPath, "cf2", familyDesc);
    colChglog = new String[]{"cfname"};
    valChglog = new String[]{"cf22"};
    verifyTableCFList(jsrc1, "c.d", colChglog, valChglog, true);

    rowid = "row3";
    rec = new DBDocumentImpl();
    rec.set("a.b.m1.data3", "abm1d3").set("c.d.m1.int3", 103).set("e.f.str3", "efs3");
    jsonTable.insertOrReplace(rowid, rec);
    jsonTable.flush();

    System.out.println("input " + rowid + ": " + rec);

    //5. 1 put
    getListScf = TestCDPSUtil.fetchChangeData(1, consumerScf);
    crec = getListScf.get(0);
    cdr = crec.value();

    //6. verify 1 put
    verifyColumnDataThroughIter1(rowid, cdr, rec, isDebug);
    System.out.println("--- Passed the CF add test ---");

    rowid = "row4";
    rec = new DBDocumentImpl();
    rec.set("a.b.m1.data4", "abm1d4").set("c.d.m1.int4", 104).set("e.f.str4", "efs4");
    // row4 is not flushed on its own; the single flush after row5 covers both. The two records
    // must still arrive in insert order, row4 first.
    jsonTable.insertOrReplace(rowid, rec);

    System.out.println("input " + rowid + ": " + rec);

    String rowid2 = "row5";
    DBDocumentImpl rec2 = new DBDocumentImpl();
    rec2.set("a.b.m1.data5", "abm1d5").set("c.d.m1.int5", 105);
    jsonTable.insertOrReplace(rowid2, rec2);
    jsonTable.flush();

    System.out.println("input " + rowid2 + ": " + rec2);

    colChglog = new String[]{"cfname"};
    valChglog = new String[]{"cf3"};
    verifyTableCFList(jsrc1, "e.f", colChglog, valChglog, true);

    //2. 2 puts
    getListScf = TestCDPSUtil.fetchChangeData(2, consumerScf);

    //3. verify 2 puts
    crec = getListScf.get(0);
    cdr = crec.value();
    TestCDPSUtil.printCDRec(cdr);
    verifyColumnDataThroughIter1(rowid, cdr, rec, isDebug);
    crec = getListScf.get(1);
    cdr = crec.value();
    TestCDPSUtil.printCDRec(cdr);
    verifyColumnDataThroughIter1(rowid2, cdr, rec2, isDebug);

    jsonTable.close();
    return;
  }


  /**
   * Writes 1000 rows without flushing between them and checks each record. Expected content is
   * rebuilt from the row id in each record, so the test does not depend on arrival order.
   */
  @Test
  public void testStress1() throws Exception {
    int RowCount = 1000;

    String jsrc1 = "/tmp/jstresssrc1";
    String chglogdst1 = "/tmp/chglogstressdst1";
    String topicFullName = chglogdst1 + ":jstresssrc1";

    TestCDPSUtil.replaceScfJsonTable(testAdmin, jsrc1);
    Table jsonTable = MapRDBImpl.getTable(jsrc1);
    TestCDPSUtil.replaceStreamTable(chglogdst1, true, 1);
    TestCDPSUtil.setupCDPSReplicaWithColumns(jsrc1, chglogdst1, topicFullName, false, null);

    //1. verify changelog info
    verifyInfoCLG(topicFullName, jsrc1, null, null);

    List<ConsumerRecord<byte[], ChangeDataRecord>> getListScf = null;
    ConsumerRecord<byte[], ChangeDataRecord> crec = null;
    KafkaConsumer<byte[], ChangeDataRecord> consumerScf = null;
    boolean isDebug = false;
    ChangeDataRecord cdr = null;

    consumerScf = TestCDPSUtil.startConsumer(topicFullName);

    //2. n puts
    String rowid = null;
    DBDocumentImpl rec = new DBDocumentImpl();
    for (int i = 0; i < RowCount; i++) {
      rowid = "row" + i;
      rec = new DBDocumentImpl();
      rec.set("a.b.m1.data", "abm1d" + i).set("c.d.m1.int", i).set("e.f.str", "efs" + i);
      jsonTable.insertOrReplace(rowid, rec);
    }

    getListScf = TestCDPSUtil.fetchChangeData(RowCount, consumerScf);
    //3. verify n puts
    for (int i = 0; i < RowCount; i++) {
      crec = getListScf.get(i);
      cdr = crec.value();
      rowid = cdr.getId().getString();
      // Rebuilds the expected row from the id suffix: row37 gives index 37, so a.b.m1.data is
      // abm1d37, c.d.m1.int is 37 and e.f.str is efs37.
      String idx = rowid.substring("row".length());
      rec = new DBDocumentImpl();
      rec.set("a.b.m1.data", "abm1d" + idx).set("c.d.m1.int", Integer.parseInt(idx)).set("e.f.str", "efs" + idx);
      verifyColumnDataThroughIter1(rowid, cdr, rec, isDebug);
    }

    jsonTable.close();
    return;
  }


  /**
   * Four loader threads write disjoint ranges into one shared table, while one consumer thread
   * expects RowCount records from the topic.
   */
  @Test
  public void testStress2() throws Exception {

    int RowCount = 2000;

    String jsrc1 = "/tmp/jstresssrc2";
    String chglogdst1 = "/tmp/chglogstressdst2";
    String topicFullName = chglogdst1 + ":jstresssrc2";

    TestCDPSUtil.replaceScfJsonTable(testAdmin, jsrc1);
    Table jsonTable = MapRDBImpl.getTable(jsrc1);
    TestCDPSUtil.replaceStreamTable(chglogdst1, true, 1);
    TestCDPSUtil.setupCDPSReplicaWithColumns(jsrc1, chglogdst1, topicFullName, false, null);

    //1. verify changelog info
    verifyInfoCLG(topicFullName, jsrc1, null, null);

    JsonConsumer jconsumer = new JsonConsumer(topicFullName, RowCount);

    // Ranges 0-500, 500-1000, 1000-1500 and 1500-2000 together cover RowCount = 2000, the count
    // the consumer is built with.
    JsonLoader jloader21 = new JsonLoader(0, 500, jsonTable, topicFullName);
    JsonLoader jloader22 = new JsonLoader(500, 1000, jsonTable, topicFullName);
    JsonLoader jloader23 = new JsonLoader(1000, 1500, jsonTable, topicFullName);
    JsonLoader jloader24 = new JsonLoader(1500, 2000, jsonTable, topicFullName);

    Thread thread1 = new Thread(jconsumer, "consumer1");

    Thread thread21 = new Thread(jloader21, "loader21");
    Thread thread22 = new Thread(jloader22, "loader22");
    Thread thread23 = new Thread(jloader23, "loader23");
    Thread thread24 = new Thread(jloader24, "loader24");

    // The consumer starts before any loader, so it is running while data flows. The loaders are
    // joined first, then the consumer.
    thread1.start();

    thread21.start();
    thread22.start();
    thread23.start();
    thread24.start();

    thread21.join();
    thread22.join();
    thread23.join();
    thread24.join();
    thread1.join();

    jsonTable.close();
    return;
  }


  /**
   * Binds 200 source tables to 100 changelog streams of 8 partitions each and loads 2000 rows into
   * every table in parallel. Only after all loaders finish does it start 200 consumers, one per
   * topic, so each reads a full backlog.
   */
  @Test
  public void testAssignProducer() throws Exception {

    int RowCount = 2000;
    String dir = "/tmp/assignprod/";
    int retcode = cmdRmdir(dir);
    retcode = cmdMkdir(dir);
    Assert.assertTrue(0 == retcode);

    String[] jsrcList = new String[200];
    String[] chgList = new String[100];
    String[] topicFullList = new String[200];
    Table[] jsonTableList = new Table[200];

    for (int i = 0; i < 100; i++) {
      chgList[i] = dir + "chgap" + i;
      TestCDPSUtil.replaceStreamTable(chgList[i], true, 8);
    }
    _logger.info("---1. Changelog streams are created ---");

    for (int i = 0; i < 200; i++) {
      jsrcList[i] = dir + "jap" + i;
      // i % 100 gives each stream two topics: jap7 and jap107 both land on chgap7.
      int j = i % 100;
      topicFullList[i] = chgList[j] + ":jap" + i;
      jsonTableList[i] = TestCDPSUtil.replaceScfJsonTable(testAdmin, jsrcList[i]);
    }
    _logger.info("---2. Source json tables are created ---");

    for (int i = 0; i < 200; i++) {
      int j = i % 100;
      TestCDPSUtil.setupCDPSReplicaWithColumns(jsrcList[i], chgList[j], topicFullList[i], false, null);
    }
    _logger.info("---3. Changelog relationships are set ---");

    ArrayList<JsonLoader> jloaderList = new ArrayList<JsonLoader>();
    for (int i = 0; i < 200; i++) {
      jloaderList.add(new JsonLoader(0, RowCount, jsonTableList[i], topicFullList[i]));
    }
    _logger.info("---4. JsonLoaders are created ---");

    ArrayList<Thread> threadLoaderList = new ArrayList<Thread>();
    for (int i = 0; i < 200; i++) {
      threadLoaderList.add(new Thread(jloaderList.get(i), "loader" + i));
    }
    _logger.info("---5. Threads for JsonLoaders created ---");

    for (int i = 0; i < 200; i++) {
      threadLoaderList.get(i).start();
    }
    _logger.info("---6. Threads for JsonLoaders started ---");

    // All loaders are joined before any consumer is created, so the consumers start on completed
    // data rather than racing the writes.
    for (int i = 0; i < 200; i++) {
      threadLoaderList.get(i).join();
    }
    _logger.info("---7. Threads for JsonLoaders finished ---");

    ArrayList<JsonConsumer> jconsumerList = new ArrayList<JsonConsumer>();
    for (int i = 0; i < 200; i++) {
      jconsumerList.add(new JsonConsumer(topicFullList[i], RowCount));
    }
    _logger.info("---8. JsonConsumers are created ---");

    ArrayList<Thread> threadConsumerList = new ArrayList<Thread>();
    for (int i = 0; i < 200; i++) {
      threadConsumerList.add(new Thread(jconsumerList.get(i), "consumer" + i));
    }
    _logger.info("---9. Threads for JsonConsumers are created ---");

    for (int i = 0; i < 200; i++) {
      threadConsumerList.get(i).start();
    }
    _logger.info("---10. Threads for JsonConsumers are started ---");

    for (int i = 0; i < 200; i++) {
      threadConsumerList.get(i).join();
    }
    _logger.info("---11. Threads for JsonConsumers are finished ---");

    for (int i = 0; i < 200; i++) {
      jsonTableList[i].close();
    }

    return;
  }



  /**
   * Needs the ted tool. With fakeAppend enabled, 100 loader threads write into tables bound to 50
   * single-partition streams. Afterwards, five randomly chosen tables have their changelog list
   * scanned for error text, and the test fails if any is found.
   */
  @Test
  public void testFakeAppend() throws Exception {

    if (tedCmdPath == null) {
      throw new java.io.IOException("Could not find ted command file.");
    }

    int RowCount = 1000;
    String dir = "/tmp/fakeAppend/";
    int retcode = cmdRmdir(dir);
    retcode = cmdMkdir(dir);
    Assert.assertTrue(0 == retcode);

    String[] jsrcList = new String[100];
    String[] chgList = new String[50];
    String[] topicFullList = new String[100];
    Table[] jsonTableList = new Table[100];

    for (int i = 0; i < 50; i++) {
      chgList[i] = dir + "chgap" + i;
      TestCDPSUtil.replaceStreamTable(chgList[i], true, 1);
    }
    _logger.info("---1. Changelog streams are created ---");

    for (int i = 0; i < 100; i++) {
      jsrcList[i] = dir + "jap" + i;
      // i % 50 pairs two tables on each stream: jap3 and jap53 both land on chgap3.
      int j = i % 50;
      topicFullList[i] = chgList[j] + ":jap" + i;
      jsonTableList[i] = TestCDPSUtil.replaceScfJsonTable(testAdmin, jsrcList[i]);
    }

    _logger.info("---2. Source json tables are created ---");

    for (int i = 0; i < 100; i++) {
      int j = i % 50;
      TestCDPSUtil.setupCDPSReplicaWithColumns(jsrcList[i], chgList[j], topicFullList[i], false, null);
    }
    _logger.info("---3. Changelog relationships are set ---");

    ArrayList<JsonLoader> jloaderList = new ArrayList<JsonLoader>();
    for (int i = 0; i < 100; i++) {
      jloaderList.add(new JsonLoader(0, RowCount, jsonTableList[i], topicFullList[i]));
    }
    _logger.info("---4. JsonLoaders are created ---");

    ArrayList<Thread> threadLoaderList = new ArrayList<Thread>();
    for (int i = 0; i < 100; i++) {
      threadLoaderList.add(new Thread(jloaderList.get(i), "loader" + i));
    }
    _logger.info("---5. Threads for JsonLoaders created ---");

    // fakeAppend is enabled after the threads are built but before any of them starts, so every
    // write runs with it on.
    String cmd = tedCmdPath.toString() + " enable fakeAppend";
    int setStatus = DBTests.ExecuteShellCmdAndGetReturnCode(cmd);
    if (setStatus != 0) {
      throw new java.io.IOException(cmd + " failed with exitStatus: " + setStatus);
    }
    _logger.info("---6. enabled fakeAppend ---");

    for (int i = 0; i < 100; i++) {
      threadLoaderList.get(i).start();
    }
    _logger.info("---7. Threads for JsonLoaders started ---");

    for (int i = 0; i < 100; i++) {
      threadLoaderList.get(i).join();
    }
    _logger.info("---8. Threads for JsonLoaders finished ---");

    String retstr = null;
    boolean hasErr = false;
    for (int i = 0; i < 5; i++) {
      Random rand = new Random();
      // nextInt(100) returns 0 to 99, one index per table; the same table can be drawn twice.
      int n = rand.nextInt(100); //get a random number from 0 to 99
      cmd = new String("maprcli table changelog list -refreshnow true -path " + jsrcList[n] + " -json");
      retstr = DBTests.ExecuteShellCmd(cmd);
      System.out.println(retstr);
      hasErr = retstr.contains("error");
      // Stops sampling at the first output containing error, which keeps hasErr true for the final
      // assertion.
      if (hasErr) {
        break;
      }
    }

    _logger.info("---9. checked changelog list ---");

    for (int i = 0; i < 100; i++) {
      jsonTableList[i].close();
    }

    // The setting is disabled before the assertion, so a failed error check does not leave
    // fakeAppend on for later tests.
    cmd = tedCmdPath.toString() + " disable fakeAppend";
    setStatus = DBTests.ExecuteShellCmdAndGetReturnCode(cmd);
    if (setStatus != 0) {
      throw new java.io.IOException(cmd + " failed with exitStatus: " + setStatus);
    }
    _logger.info("---10. enabled fakeAppend ---");

    Assert.assertTrue(!hasErr);

    return;
  }
}
