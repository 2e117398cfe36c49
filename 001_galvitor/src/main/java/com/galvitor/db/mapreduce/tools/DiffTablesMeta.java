/*
 * Compares the metadata of two existing tables from the command line and reports each difference
 * it finds. ParseArgs stores the two table paths and a mask of metadata kinds in static fields.
 * compareTableMeta then opens both tables through those fields. It always checks that both are
 * streams or both are JSON tables, and compares column families and ACEs as the mask selects.
 * Differences are collected as messages, printed together, and mapped to exit code 0 (same) or 1
 * (different).
 */
package com.galvitor.db.mapreduce.tools;

import com.galvitor.db.Admin;
import com.galvitor.db.FamilyDescriptor;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.MapRDBTableImpl;
import com.galvitor.db.impl.TableDescriptorImpl;
import com.galvitor.fs.proto.Dbserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class DiffTablesMeta extends Configured implements Tool {
  public static final String NAME = "DiffTablesMeta";
  /**
   * Bit flags OR-ed into metaTypeMask; METATYPE_ALL is CFS|ACES|ATTRS (1|2|4 = 7), though
   * compareTableMeta acts only on the CFS and ACES bits.
   */
  public static final int METATYPE_NONE = 0x00000000;
  public static final int METATYPE_CFS  = 0x00000001;
  public static final int METATYPE_ACES = 0x00000002;
  public static final int METATYPE_ATTRS = 0x00000004;
  public static final int METATYPE_ALL  = 0x00000007;

  /**
   * Values returned from run and used by main as the process exit code.
   */
  public static final int SAME_METADATA_RET = 0;
  public static final int DIFFERENT_METADATA_RET = 1;

  /**
   * Static state written by ParseArgs and compareTableMeta, so it is shared by every instance in
   * the JVM.
   */
  private static String  srcPath = null;
  private static String  dstPath = null;
  private static MapRDBTableImpl srcTable = null;
  private static MapRDBTableImpl dstTable = null;
  private static TableDescriptorImpl srcDesc = null;
  private static TableDescriptorImpl dstDesc = null;
  static int    metaTypeMask = 0;
  static Configuration config = null;
  /**
   * When true, usage text from DiffTables is printed first, and unknown arguments are left for
   * that caller instead of ending the process.
   */
  private boolean callFromDiffTables = true;

  public DiffTablesMeta(boolean callFromDiffTables) {
    this.callFromDiffTables = callFromDiffTables;
  }

  /**
   * Opens the tables named by the static srcPath and dstPath, so ParseArgs must have set them
   * before this is called. Returns true only when no mismatch message was collected.
   */
  public static boolean compareTableMeta(String src, String dst, int metaTypeMask) throws Exception {
    Admin maprAdmin = MapRDBImpl.newAdmin();
    List<String> mismatchErrors = new ArrayList<>();

    // Existence is checked before opening so a missing table gets a plain message; any failure
    // while opening is rethrown as an IOException carrying the cause's message.
    if (!maprAdmin.tableExists(srcPath)) {
      throw new IOException("Table " + srcPath + " does not exist.");
    }
    try {
      srcTable = (MapRDBTableImpl) MapRDBImpl.getTable(srcPath);
      srcDesc = (TableDescriptorImpl) srcTable.getTableDescriptor();
    } catch (Exception e) {
      throw new IOException("Failed to read table " + srcPath + " due to exception: " + e.getMessage());
    }

    if (!maprAdmin.tableExists(dstPath)) {
      throw new IOException("Table " + dstPath + " does not exist.");
    }

    try {
      dstTable = (MapRDBTableImpl) MapRDBImpl.getTable(dstPath);
      dstDesc = (TableDescriptorImpl) dstTable.getTableDescriptor();
    } catch (Exception e) {
      throw new IOException("Failed to read table " + dstPath + " due to exception: " + e.getMessage());
    }

    // This check runs whatever the mask holds.
    if (srcDesc.isStream() != dstDesc.isStream()) {
      mismatchErrors.add("Table: types are different: " + srcDesc.getPath() + " is" + ((srcDesc.isStream()) ? " a Stream, " : " a JSON Table, ") + dstDesc.getPath() + " is" + ((dstDesc.isStream()) ? " a Stream." : " a JSON Table."));
    }

    if ((metaTypeMask & METATYPE_CFS) > 0) {
      List<FamilyDescriptor> srcFams = srcDesc.getFamilies();
      List<FamilyDescriptor> dstFams = dstDesc.getFamilies();

      // A count difference is reported by itself; the name matching below still reports which
      // families are unmatched.
      if( srcFams.size() != dstFams.size() ) {
        mismatchErrors.add("Column family: Counts are different: " + srcDesc.getPath() + " has " + srcFams.size() + " Column Families, " + dstDesc.getPath() + " has " + dstFams.size() + " Column Families.");
      }

      // compare dstFams from srcFams by name
      for (ListIterator<FamilyDescriptor> srcIter = srcFams.listIterator(); srcIter.hasNext(); ) {
        boolean foundMatch = false;

        FamilyDescriptor srcFam = srcIter.next();

        for (ListIterator<FamilyDescriptor> dstIter = dstFams.listIterator(); dstIter.hasNext(); ) {
          FamilyDescriptor dstFam = dstIter.next();

          // Families are paired by name only. For example, src {f1,f2} and dst {f2,f3} have equal
          // counts. f2 is compared in full with equals and removed from both lists. f1 is reported
          // as missing from dst, and f3 is left over below.
          if(srcFam.getName().equals(dstFam.getName())) {
            foundMatch = true;

            if(!srcFam.equals(dstFam)) {
              // We found a match between name only; but further comparison showed that they are not equal.
              mismatchErrors.add("Column Family: " + srcFam.getName() + " has different properties  in " + srcDesc.getPath() + " and " + dstDesc.getPath());
            }

            // Removing matched entries leaves dstFams holding only families with no source
            // counterpart.
            srcIter.remove();
            dstIter.remove();
          }
        }

        if(!foundMatch) {
          mismatchErrors.add("Column Family: " + srcFam.getName() + " with Json Path " + srcFam.getJsonFieldPath() + " not found in " + dstDesc.getPath() + ".");
        }
      }

      // At this point, we have found and removed all the common Column Families - based on names.
      // Any dstFams leftover are not found in source.

      if (!dstFams.isEmpty()) {
        // Each family left in dstFams had no source family of the same name.
        for (FamilyDescriptor f : dstFams) {
          mismatchErrors.add("Column Family:" + f.getName() + " with Json Path " + f.getJsonFieldPath() + " not found in " + srcDesc.getPath() + ".");
        }
      }
    }
    if ((metaTypeMask & METATYPE_ACES) > 0) {
      Dbserver.TableAces.Builder srcAces = srcDesc.getTableAces();
      Dbserver.TableAces.Builder dstAces = dstDesc.getTableAces();

      if (srcAces.getAcesCount() != dstAces.getAcesCount()) {
        mismatchErrors.add("Table Aces: Number of aces are different. " + srcTable.getName() + " has " + srcAces
                .getAcesCount() + " while " + dstTable.getName() + " has " + dstAces.getAcesCount() + " aces.");
      }

      // The ACE lists are copied so that entries can be removed from dstAceList as they are
      // matched.
      List<Dbserver.AccessControlExpression> srcAceList = new ArrayList<Dbserver.AccessControlExpression>(srcAces.getAcesList());
      List<Dbserver.AccessControlExpression> dstAceList = new ArrayList<Dbserver.AccessControlExpression>(dstAces.getAcesList());

      for (Dbserver.AccessControlExpression srcAce: srcAceList) {
        boolean found = false;
        for (Iterator<Dbserver.AccessControlExpression> dstAceItr = dstAceList.iterator(); dstAceItr.hasNext();) {
          Dbserver.AccessControlExpression dstAce = dstAceItr.next();
          // ACEs are paired by access type, and their boolean expressions are compared as bytes.
          // For example, src types {A,B} against dst {B,C} reports A missing in dst, compares B,
          // and leaves C for the loop below.
          if (srcAce.getAccessType() == dstAce.getAccessType()) {
            found = true;
            if (!srcAce.getBooleanExpression().equals(dstAce.getBooleanExpression())) {
              mismatchErrors.add("Table Aces: Boolean expressions are different for access type " + srcAce
                      .getAccessType() + ". " + srcTable.getName() + " has " + srcAce.getBooleanExpression()
                      .toStringUtf8() + " while " + dstTable.getName() + " has " + dstAce.getBooleanExpression()
                      .toStringUtf8() + ".");
            }
            // Every destination ACE of the same type is removed, so a later source ACE with that
            // type reports not found.
            dstAceItr.remove();
          }
        }

        if (!found) {
          // No destination ACE has the access type of this source ACE
          mismatchErrors.add("Table Aces: ACE of access type " + srcAce.getAccessType() + " not found in " +
                  dstTable.getName() + ".");
        }
      }

      // If we still have some dstAces left, find and report them
      if (!dstAceList.isEmpty()) {
        for (Dbserver.AccessControlExpression dstAce : dstAceList) {
          mismatchErrors.add("Table aces: ACE of access type " + dstAce.getAccessType() + " not found in " +
                  srcTable.getName() + ".");
        }
      }
    }

    // All messages are printed together so one run shows every difference.
    if( mismatchErrors.size() > 0 ) {
      System.out.println("DiffTablesMeta Output:");
      for( String errMsg: mismatchErrors ) {
        System.out.println(errMsg);
      }
      return false;
    }
    return true;  // Table metadata is the same.
  }

  /**
   * Returns false after a help request or a missing flag value. Since printUsage exits the
   * process, those returns and the one after the null check below are never reached.
   */
  private boolean ParseArgs(String[] args) {
    for (int i = 0; i < args.length; i++) {
      // Matches "-h" and any argument beginning with "--h", such as "--help".
      if (args[i].equals("-h") || args[i].startsWith("--h")) {
        printUsage();
        return false;
      } else if (args[i].equalsIgnoreCase("-src")) {
        // -src and -dst need a following value, which is consumed by advancing i.
        if (i + 1 >= args.length) {
          printUsage();
          return false;
        }
        srcPath = args[++i];
      } else if (args[i].equalsIgnoreCase("-dst")) {
        if (i + 1 >= args.length) {
          printUsage();
          return false;
        }
        dstPath = args[++i];
      } else if (args[i].equalsIgnoreCase("-columns")) {
        metaTypeMask |= METATYPE_CFS;
      } else if (args[i].equalsIgnoreCase("-Aces")) {
        metaTypeMask |= METATYPE_ACES;

      } else {
        // Unknown arguments are ignored when called from DiffTables, since that caller handles its
        // own options.
        if(callFromDiffTables) {
          // let's others deal with it
        } else {
          printUsage();
        }
      }
    }
    if (srcPath == null || dstPath == null) {
      printUsage();
    }
    return true;
  }

  private void printUsage() {

    // The DiffTables usage is printed before this tool's own options.
    if (callFromDiffTables)
      DiffTables.Usage(null);

    System.err.println("Usage: " + "DiffTablesMeta -src tableA -dst tableB [options]." + '\n'
            + "Options:  [-columns] compare column families" + '\n'
            + "  [-Aces] compare Aces" + '\n'
            + "By default checks all of them."
            + '\n');
    // Always ends the process with status 1, including after a help request.
    System.exit(1);
  }

  @Override
  public int run(String[] args) throws Exception {
    ParseArgs(args);
    // An empty mask means no option was given, so all kinds are compared. For example, "-Aces"
    // alone gives mask 2 and only ACEs are checked, while no option gives 7.
    return compareTableMeta(srcPath, dstPath, metaTypeMask == 0 ? METATYPE_ALL : metaTypeMask) ? SAME_METADATA_RET : DIFFERENT_METADATA_RET;
  }

  public static void main(String[] args) throws Exception {

    int ret = 0;
    try {
      // ToolRunner consumes generic Hadoop options before passing the remaining arguments to run.
      ret = ToolRunner.run(new Configuration(), new DiffTablesMeta(false), args);

      if (ret == SAME_METADATA_RET) {
        System.out.println("DiffTablesMeta completed. Metadata of the two tables is same.");
      } else if(ret == DIFFERENT_METADATA_RET) {
        System.err.println("ERROR: Metadata is different.");
      }

    } catch (Exception e) {
      // Any exception, such as a missing table, ends with status 1, the same status as differing
      // metadata.
      ret = 1;
      e.printStackTrace();
    }
    System.exit(ret);
  }
}
