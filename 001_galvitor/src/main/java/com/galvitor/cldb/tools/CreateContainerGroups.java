/*
 * Command-line tool that asks the CLDB service over RPC to create container groups for one volume.
 * run calls parseArgs, then validateArgs, then sendRequestToCLDB in that order, and the fields
 * volumeName and count carry the parsed values between them. validateArgs keeps count within
 * 1..32, using 10 when the value is missing, unparseable or below 1. The status in the response
 * becomes the process exit code through main.
 */
package com.galvitor.cldb.tools;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;

import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class CreateContainerGroups  extends Configured implements Tool {

    /**
     * Used when -count cannot be parsed or is below 1.
     */
    public static final int DEFAULT_CREATE_CONTAINER_GROUP_COUNT = 10;

    /**
     * Upper bound. validateArgs lowers any larger count to this value.
     */
    public static final int MAX_CREATE_CONTAINER_GROUP_COUNT = 32;

    int ret = 0;

    String volumeName = "";

    /**
     * Starts at 0, so leaving out -count ends up as the default in validateArgs.
     */
    int count = 0 ;

    public int run(String[] args) throws Exception {
        parseArgs(args);
        validateArgs();
        return sendRequestToCLDB(volumeName, count);
    }

    public void parseArgs(String[] args) throws Exception {
        for (int i = 0; i < args.length; ++i) {
            // Usage exits the JVM, so any arguments after -h are never read.
            if (args[i].equalsIgnoreCase("-h")) {
                Usage(null);
            } else if (args[i].equalsIgnoreCase("-volumename")) {
                // The value is taken from the next slot. If the flag is the last argument,
                // args[++i] throws ArrayIndexOutOfBoundsException out of run.
                volumeName = args[++i];
            } else if (args[i].equalsIgnoreCase("-count")) {
                try {
                    // Unparseable text such as "abc" gives 10 here. A parseable negative such as
                    // "-5" is kept for now and replaced by 10 in validateArgs.
                    count = Integer.valueOf(args[++i]);
                } catch (NumberFormatException e) {
                    System.err.println("Invalid value for count. Considering default value("+DEFAULT_CREATE_CONTAINER_GROUP_COUNT+") for count to create CG.");
                    count = DEFAULT_CREATE_CONTAINER_GROUP_COUNT;
                }
            } else {
                Usage("Invalid arguments \'" + args[i] + "\'");
            }
        }
    }

    public void validateArgs() {
        if (volumeName == null || volumeName.length() == 0) {
            Usage("volume name needed");
        }
        // Worked cases: 0 becomes 10, 50 becomes 32, and 7 stays 7.
        if (count < 1 ) {
            System.err.println("Invalid value for count. Considering default value(" + DEFAULT_CREATE_CONTAINER_GROUP_COUNT + ") for count to create CG.");
            count = DEFAULT_CREATE_CONTAINER_GROUP_COUNT;
        }
        if (count > MAX_CREATE_CONTAINER_GROUP_COUNT) {
            System.err.println("Invalid value for count. Considering max value("+ MAX_CREATE_CONTAINER_GROUP_COUNT +") for count to create CG.");
            count = MAX_CREATE_CONTAINER_GROUP_COUNT;
        }
    }

    /**
     * Always ends the process with status 1 and never returns to the caller.
     */
    public static void Usage(String errorMsg) {
        if ((errorMsg != null) && (errorMsg.length() > 0)) {
            System.err.println("ERROR: " + errorMsg);
        }
        System.err.println(
                "Usage: -volumename <volume name> -count <+ve, default:"+DEFAULT_CREATE_CONTAINER_GROUP_COUNT+", max:"+MAX_CREATE_CONTAINER_GROUP_COUNT+">\n");
        System.exit(1);
    }

    public int sendRequestToCLDB(String volumeName, int count){
        try {
            byte[] data = null;
            CLDBProto.CGCreateRequest.Builder cgCreateReq = CLDBProto.CGCreateRequest.newBuilder().setVolumeName(volumeName).setCount(count);
            data =
                    CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(),CLDBProto.CLDBProg.CGCreateProc.getNumber(), cgCreateReq.build(), CLDBProto.CGCreateResponse.class);
            // A null reply is treated as a transport failure and returned as -1.
            if (data == null) {
                System.err.println("Exception while sending RPC to CLDB, Received null.");
                return -1;
            }
            CLDBProto.CGCreateResponse resp = CLDBProto.CGCreateResponse.parseFrom(data);
            // A nonzero status is the server's error code. On status 0 the message is still
            // printed, followed by the created group IDs.
            if (resp.getStatus() != 0){
                System.err.println(resp.getErrorMsg() + " Error: " + resp.getStatus());
            } else {
                System.err.println(resp.getErrorMsg());
                System.err.println("Container Group IDs : "+ Arrays.toString(resp.getContainerGroupIdsList().toArray()));
            }

            return resp.getStatus();
        }catch (Exception e) {
            System.err.println("Exception while sending RPC to CLDB" + e);
            e.printStackTrace();
            return -1;
        }
    }

    public static void main(String[] args) throws Exception {
        int ret = 0;
        try {
            ret = ToolRunner.run(new Configuration(), new CreateContainerGroups(), args);
            // Prints "Success" only when the returned status is 0.
            System.err.println(ret == 0 ? "Success":"Failure");
        } catch (Exception e) {
            ret = 1;
            e.printStackTrace();
        }
        System.exit(ret);
    }
}
