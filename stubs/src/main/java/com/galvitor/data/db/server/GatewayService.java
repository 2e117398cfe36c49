/*
 * Serves the table RPCs over AdminImpl and MapRDBImpl tables. The document handlers resolve the
 * table with table(), which throws StoreNotFoundException when the admin reports none. They parse
 * the request's JSON fields, where an empty condition string means no condition, run one operation
 * and answer with a single response and then completion. A caught RuntimeException becomes an
 * RpcError on that response through error(RuntimeException), which maps the exception type to an
 * ErrorCode and falls back to UNKNOWN_ERROR. find instead sends one response per matching
 * document, then at most one error response, before completing. A findById that finds nothing, or
 * a conditional update whose checkAndMutate returns false, is reported as DOCUMENT_NOT_FOUND.
 */
package com.galvitor.data.db.server;

import com.galvitor.data.db.proto.CreateTableRequest;
import com.galvitor.data.db.proto.CreateTableResponse;
import com.galvitor.data.db.proto.DeleteRequest;
import com.galvitor.data.db.proto.DeleteResponse;
import com.galvitor.data.db.proto.DeleteTableRequest;
import com.galvitor.data.db.proto.DeleteTableResponse;
import com.galvitor.data.db.proto.ErrorCode;
import com.galvitor.data.db.proto.FindByIdRequest;
import com.galvitor.data.db.proto.FindByIdResponse;
import com.galvitor.data.db.proto.FindRequest;
import com.galvitor.data.db.proto.FindResponse;
import com.galvitor.data.db.proto.InsertOrReplaceRequest;
import com.galvitor.data.db.proto.InsertOrReplaceResponse;
import com.galvitor.data.db.proto.MapRDbServerGrpc;
import com.galvitor.data.db.proto.PingRequest;
import com.galvitor.data.db.proto.PingResponse;
import com.galvitor.data.db.proto.RpcError;
import com.galvitor.data.db.proto.TableExistsRequest;
import com.galvitor.data.db.proto.TableExistsResponse;
import com.galvitor.data.db.proto.UpdateRequest;
import com.galvitor.data.db.proto.UpdateResponse;
import com.galvitor.db.Table;
import com.galvitor.db.impl.AdminImpl;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.util.ConditionParser;
import com.galvitor.db.util.MutationParser;
import com.galvitor.ojai.store.impl.QueryParser;

import io.grpc.stub.StreamObserver;

import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.Value;
import org.ojai.json.Json;
import org.ojai.json.JsonOptions;
import org.ojai.store.DocumentMutation;
import org.ojai.store.QueryCondition;
import org.ojai.store.exceptions.DocumentExistsException;
import org.ojai.store.exceptions.DocumentNotFoundException;
import org.ojai.store.exceptions.IllegalMutationException;
import org.ojai.store.exceptions.StoreNotFoundException;

/**
 * Stand-in: the data-access gateway's calls over the stand-in tables. Documents, ids and conditions
 * come as JSON with type tags, mutations and queries in the JSON syntax of the stand-in's parsers;
 * a failure is answered with its error code in the response.
 */
public class GatewayService extends MapRDbServerGrpc.MapRDbServerImplBase {

  private final AdminImpl admin;

  public GatewayService() {
    admin = (AdminImpl) MapRDBImpl.newAdmin();
  }

  private Table table(String path) {
    if (!admin.tableExists(path)) {
      throw new StoreNotFoundException("Table " + path + " does not exist");
    }
    return MapRDBImpl.getTable(path);
  }

  private static Value id(String jsonDocument) {
    return Json.newDocument(jsonDocument).getId();
  }

  /** The condition, or null when none was sent. */
  private static QueryCondition condition(String json) {
    return json.isEmpty() ? null : new ConditionParser().parseCondition(json);
  }

  private static RpcError error(ErrorCode code, String message) {
    return RpcError.newBuilder().setErrCode(code).setErrorMessage(message).build();
  }

  /** The error code of a failed call. */
  private static RpcError error(RuntimeException e) {
    ErrorCode code = ErrorCode.UNKNOWN_ERROR;
    if (e instanceof StoreNotFoundException) {
      code = ErrorCode.TABLE_NOT_FOUND;
    } else if (e instanceof DocumentNotFoundException) {
      code = ErrorCode.DOCUMENT_NOT_FOUND;
    } else if (e instanceof DocumentExistsException) {
      code = ErrorCode.DOCUMENT_ALREADY_EXISTS;
    } else if (e instanceof IllegalMutationException
        || e.getCause() instanceof IllegalMutationException) {
      code = ErrorCode.ILLEGAL_MUTATION;
    }
    return error(code, String.valueOf(e.getMessage()));
  }

  private static <T> void reply(StreamObserver<T> responses, T response) {
    responses.onNext(response);
    responses.onCompleted();
  }

  @Override
  public void ping(PingRequest request, StreamObserver<PingResponse> responses) {
    reply(responses, PingResponse.getDefaultInstance());
  }

  @Override
  public void createTable(CreateTableRequest request, StreamObserver<CreateTableResponse> responses) {
    CreateTableResponse.Builder response = CreateTableResponse.newBuilder();
    try {
      if (admin.tableExists(request.getTablePath())) {
        response.setError(error(ErrorCode.TABLE_ALREADY_EXISTS, request.getTablePath()));
      } else {
        admin.createTable(request.getTablePath());
      }
    } catch (RuntimeException e) {
      response.setError(error(e));
    }
    reply(responses, response.build());
  }

  @Override
  public void deleteTable(DeleteTableRequest request, StreamObserver<DeleteTableResponse> responses) {
    admin.deleteTable(request.getTablePath());
    reply(responses, DeleteTableResponse.getDefaultInstance());
  }

  @Override
  public void tableExists(TableExistsRequest request, StreamObserver<TableExistsResponse> responses) {
    TableExistsResponse.Builder response = TableExistsResponse.newBuilder();
    if (!admin.tableExists(request.getTablePath())) {
      response.setError(error(ErrorCode.TABLE_NOT_FOUND, request.getTablePath()));
    }
    reply(responses, response.build());
  }

  @Override
  public void insertOrReplace(InsertOrReplaceRequest request,
      StreamObserver<InsertOrReplaceResponse> responses) {
    InsertOrReplaceResponse.Builder response = InsertOrReplaceResponse.newBuilder();
    try {
      Table table = table(request.getTablePath());
      Document doc = Json.newDocument(request.getJsonDocument());
      switch (request.getInsertMode()) {
        case INSERT:
          table.insert(doc);
          break;
        case REPLACE:
          table.replace(doc);
          break;
        default:
          table.insertOrReplace(doc);
          break;
      }
    } catch (RuntimeException e) {
      response.setError(error(e));
    }
    reply(responses, response.build());
  }

  @Override
  public void findById(FindByIdRequest request, StreamObserver<FindByIdResponse> responses) {
    FindByIdResponse.Builder response = FindByIdResponse.newBuilder();
    try {
      Document doc = table(request.getTablePath()).findById(id(request.getJsonDocument()),
          condition(request.getJsonCondition()), request.getProjectionsList().toArray(new String[0]));
      if (doc == null) {
        response.setError(error(ErrorCode.DOCUMENT_NOT_FOUND, request.getJsonDocument()));
      } else {
        response.setJsonDocument(doc.asJsonString(JsonOptions.WITH_TAGS));
      }
    } catch (RuntimeException e) {
      response.setError(error(e));
    }
    reply(responses, response.build());
  }

  @Override
  public void find(FindRequest request, StreamObserver<FindResponse> responses) {
    try (DocumentStream found = table(request.getTablePath())
        .findQuery(QueryParser.parse(request.getJsonQuery()))) {
      for (Document doc : found) {
        responses.onNext(FindResponse.newBuilder()
            .setJsonResponse(doc.asJsonString(JsonOptions.WITH_TAGS)).build());
      }
    } catch (RuntimeException e) {
      responses.onNext(FindResponse.newBuilder().setError(error(e)).build());
    }
    responses.onCompleted();
  }

  @Override
  public void update(UpdateRequest request, StreamObserver<UpdateResponse> responses) {
    UpdateResponse.Builder response = UpdateResponse.newBuilder();
    try {
      Table table = table(request.getTablePath());
      Value id = id(request.getJsonDocument());
      DocumentMutation mutation = new MutationParser().parseMutation(request.getJsonMutation());
      QueryCondition condition = condition(request.getJsonCondition());
      if (condition == null) {
        table.update(id, mutation);
      } else if (!table.checkAndMutate(id, condition, mutation)) {
        response.setError(error(ErrorCode.DOCUMENT_NOT_FOUND, request.getJsonDocument()));
      }
    } catch (RuntimeException e) {
      response.setError(error(e));
    }
    reply(responses, response.build());
  }

  @Override
  public void delete(DeleteRequest request, StreamObserver<DeleteResponse> responses) {
    DeleteResponse.Builder response = DeleteResponse.newBuilder();
    try {
      table(request.getTablePath()).delete(id(request.getJsonDocument()));
    } catch (RuntimeException e) {
      response.setError(error(e));
    }
    reply(responses, response.build());
  }
}
