package com.galvitor.baseutils.cldbutils;

import com.galvitor.fs.LocalCluster;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;
import com.google.protobuf.MessageLite;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Properties;

/**
 * Stand-in: the client side of the CLDB RPCs, answered by a plain local CLDB. The CLDB commands
 * other machines and is not rebuilt; this one only allocates container-group ids, which it keeps
 * in a file under the stand-in root so that every process sees the same allocation.
 */
public class CLDBRpcCommonUtils {

  private static final CLDBRpcCommonUtils INSTANCE = new CLDBRpcCommonUtils();

  private String currentClusterName = LocalCluster.name();

  public static CLDBRpcCommonUtils getInstance() {
    return INSTANCE;
  }

  /** The cluster the RPCs go to. */
  public String getCurrentClusterName() {
    return currentClusterName;
  }

  public void setCurrentClusterName(String cluster) {
    currentClusterName = cluster;
  }

  /** Back to the local cluster. */
  public void resetCurrentClusterName() {
    currentClusterName = LocalCluster.name();
  }

  /** Sends one request and returns the serialized response, as the CLDB would. */
  public byte[] sendRequest(int programId, int procedureId, MessageLite request,
      Class<? extends MessageLite> responseClass) throws IOException {
    if (programId == Common.MapRProgramId.CldbProgramId.getNumber()
        && procedureId == CLDBProto.CLDBProg.CGCreateProc.getNumber()) {
      return createContainerGroups(CLDBProto.CGCreateRequest.parseFrom(request.toByteString()))
          .toByteArray();
    }
    throw new IOException("RPC " + programId + "." + procedureId + " is not served by the stand-in CLDB");
  }

  private CLDBProto.CGCreateResponse createContainerGroups(CLDBProto.CGCreateRequest req)
      throws IOException {
    CLDBProto.CGCreateResponse.Builder resp = CLDBProto.CGCreateResponse.newBuilder();
    Path state = LocalCluster.root().resolve(".cldb").resolve("containergroups");
    Files.createDirectories(state.getParent());
    try (FileChannel ch = FileChannel.open(state, StandardOpenOption.CREATE,
        StandardOpenOption.READ, StandardOpenOption.WRITE);
        FileLock lock = ch.lock()) {
      ByteBuffer buf = ByteBuffer.allocate((int) ch.size());
      ch.read(buf, 0);
      Properties groups = new Properties();
      groups.load(new StringReader(new String(buf.array(), StandardCharsets.UTF_8)));
      long next = Long.parseLong(groups.getProperty("next", "1"));
      StringBuilder ids = new StringBuilder(groups.getProperty("volume." + req.getVolumeName(), ""));
      for (int i = 0; i < req.getCount(); i++, next++) {
        resp.addContainerGroupIds((int) next);
        ids.append(ids.length() == 0 ? "" : ",").append(next);
      }
      groups.setProperty("next", Long.toString(next));
      groups.setProperty("volume." + req.getVolumeName(), ids.toString());
      StringWriter out = new StringWriter();
      groups.store(out, null);
      ch.truncate(0);
      ch.write(ByteBuffer.wrap(out.toString().getBytes(StandardCharsets.UTF_8)), 0);
    }
    return resp.setStatus(0).build();
  }
}
