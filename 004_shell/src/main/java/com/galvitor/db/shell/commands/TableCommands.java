/*
 * Turns table operations into shell commands. Each annotated method takes the options Spring Shell
 * has parsed and hands them, mostly unchanged, to a TableOps object built from the inherited
 * session_. The read commands (findbyid, find, indexscan) first turn their withtags and pretty
 * flags into JsonOptions through the inherited getCmdJsonOptions. find chooses between a
 * single-document lookup and a range or query read, and rethrows a missing Drill dependency as
 * OperationNotSupportedException. An availability indicator limits eight of the commands to table
 * mode.
 */
package com.galvitor.db.shell.commands;

import com.galvitor.db.shell.ops.TableOps;
import com.galvitor.ojai.store.impl.DrillNotInClasspathException;

import java.io.IOException;

import javax.naming.OperationNotSupportedException;

import org.ojai.json.JsonOptions;
import org.springframework.shell.core.annotation.CliAvailabilityIndicator;
import org.springframework.shell.core.annotation.CliCommand;
import org.springframework.shell.core.annotation.CliOption;
import org.springframework.stereotype.Component;

@Component
public class TableCommands extends ShellCommands {
  /**
   * Help texts for single options. They are reused by several commands so that the same option is
   * described the same way everywhere.
   */
  private static final String HELP_PARAM_ID = "Document Id.";
  private static final String HELP_PARAM_FROM_ID = "Document Id to start from (inclusive)";
  private static final String HELP_PARAM_TO_ID = "Document Id to stop at (exclusive)";
  private static final String HELP_PARAM_PATTERN = "A path and/or a file pattern.";
  private static final String HELP_PARAM_VALUE = "Json document to insert or replace.";
  private static final String HELP_PARAM_MUTATION = "Json document containing field and their values.";
  private static final String HELP_PARAM_LIMIT = "Maximum number of documents to return.";
  private static final String HELP_PARAM_WITHTAGS = "Enables/disables printing with extended Type Tags.";
  private static final String HELP_PARAM_PRETTY = "Enables/disables pretty printing of the document.";
  private static final String HELP_PARAM_OFFSET = "Skip first n number of rows in the result.";
  private static final String HELP_PARAM_ORDERBY = "Sort result by the given fields.";
  private static final String HELP_PARAM_CONDITION = "Condition in JSON format";
  private static final String HELP_PARAM_PROJECTION = "Projections in JSON documents";
  private static final String HELP_PARAM_DIF = "Decode all indexed fields into a special array";
  private static final String HELP_PARAM_QUERY = "Query in JSON documents";
  private static final String HELP_SCAN_MODE = "Scan mode, currently support error scan with --mode err";

  /**
   * Help texts for the table path option and for each command. Some command texts are extended
   * with usage examples in their annotations.
   */
  private static final String TABLE_PATH = "Table path.";
  private static final String INDEX_NAME_HELP = "Name of the index.";
  private static final String UPDATE_HELP = "Update field in a single document.";
  private static final String DELETE_HELP = "Delete a document from the table.";
  private static final String FINDBYID_HELP = "Retrieves a single document from the table.";
  private static final String FIND_HELP = "Retrieves one or more documents from the table.";
  private static final String INDEX_LIST_HELP = "Retrieves the list of indexes for the specified table.";
  private static final String INDEX_SCAN_HELP = "Scan the index and return the document in their natural order.";
  private static final String INSERT_HELP = "Inserts or replaces a document into the table.";
  private static final String REPLACE_HELP = "Replace a document based on condition.";
  private static final String DROP_HELP = "Deletes a MapR-DB json table.";
  private static final String EXISTS_HELP = "Returns true if the table exists.";
  private static final String CREATE_HELP = "Create a json table at the given path.";
  private static final String DESC_HELP = "Describes the properties of a table.";
  private static final String LIST_HELP = "Lists all tables in a folder or matching the specified pattern.";
  /**
   * One TableOps is shared by all commands of this component and is tied to the session it got at
   * construction.
   */
  private TableOps tableOps_;

  /**
   * session_ comes from the parent class and is read after the parent constructor has run.
   */
  public TableCommands() throws IOException {
    this.tableOps_ = new TableOps(session_);
  }

  /**
   * Only the eight names in this annotation depend on table mode. The other commands in this
   * class, such as replace, findbyid and update, are not covered by this indicator.
   */
  @CliAvailabilityIndicator({"find", "insert", "delete", "exists", "create", "drop", "list", "desc"})
  public boolean isDMLAvailable() {
    return session_.inTableMode();
  }

  @CliCommand(value = {"exists"}, help = EXISTS_HELP)
  public void exists(@CliOption(
      key = {"", "path", "p"},
      mandatory = true,
      help = TABLE_PATH) final String path) throws IOException {
    // The mandatory path makes Spring Shell reject "exists" without a table before TableOps is
    // called.
    tableOps_.exists(path);
  }

  /**
   * The pattern or path is optional and may be given positionally. When it is omitted,
   * TableOps.list receives no value and decides what to list.
   */
  @CliCommand(value = {"list"}, help = LIST_HELP)
  public void list(@CliOption(key = {"", "p", "patternOrPath"},
      help = "A path and/or a file pattern.") String patternOrPath) throws IOException {
    tableOps_.list(patternOrPath);
  }

  @CliCommand(value = {"desc"}, help = DESC_HELP)
  public void desc(@CliOption(key = {"", "t", "table"},
      mandatory = true, help = TABLE_PATH) String tablePath) throws IOException {
    tableOps_.desc(tablePath);
  }

  @CliCommand(value = {"create"}, help = CREATE_HELP)
  public void create(@CliOption(key = {"", "t", "table"},
      mandatory = true, help = TABLE_PATH) String tablePath) throws IOException {
    tableOps_.create(tablePath);
  }

  /**
   * The shell name is drop, but the work is done by TableOps.deleteTable.
   */
  @CliCommand(value = {"drop"}, help = DROP_HELP)
  public void drop(@CliOption(key = {"", "t", "table"},
      mandatory = true, help = "Table path.") String tablePath) throws IOException {
    tableOps_.deleteTable(tablePath);
  }

  /**
   * The id is optional because, as the first example shows, _id may already be in the JSON value.
   * The where condition is optional as well.
   */
  @CliCommand(value = {"insert"}, help = INSERT_HELP + " Examples: "
      + "insert /tables/users --value '{\"_id\":\"user001\" , \"first_name\":\"John\", \"last_name\":\"Doe\"}'" + "; "
      + "insert /tables/users --id user002 --value '{\"first_name\":\"Jane\", \"last_name\":\"Dane\"}'")
  public void insert(@CliOption(key = {"", "t", "table"},
      mandatory = true, help = TABLE_PATH) String tablePath,
                     @CliOption(key = {
                         "id"}, help = HELP_PARAM_ID) String _id,
                     @CliOption(key = {
                         "v", "value"}, mandatory = true, help = HELP_PARAM_VALUE)
                       String jsonStr,
                     @CliOption(key = {
                         "c", "where"}, mandatory = false, help = HELP_PARAM_CONDITION)
                       String conditionString) throws IOException {
    // The final false is the only thing that separates insert from replace: both commands take the
    // same options and reach the same TableOps.insert.
    tableOps_.insert(tablePath, _id, jsonStr, conditionString, false);
  }

  /**
   * Same options as insert, but the call below passes true as the last argument to
   * TableOps.insert.
   */
  @CliCommand(value = {"replace"}, help = REPLACE_HELP + " Examples: "
      + "replace /tables/users --id user002 --value '{\"first_name\":\"Jane\", \"last_name\":\"Doe\"}'")
  public void replace(@CliOption(key = {"", "t", "table"},
        mandatory = true, help = TABLE_PATH) String tablePath,
                     @CliOption(key = {
                         "id"}, help = HELP_PARAM_ID) String _id,
                     @CliOption(key = {
                         "v", "value"}, mandatory = true, help = HELP_PARAM_VALUE)
                       String jsonStr,
                     @CliOption(key = {
                         "c", "where"}, mandatory = false, help = HELP_PARAM_CONDITION)
                       String conditionString) throws IOException {
    tableOps_.insert(tablePath, _id, jsonStr, conditionString, true);
  }

  /**
   * The Java method is named get, but the shell command is findbyid. Both table and id are
   * mandatory.
   */
  @CliCommand(value = {"findbyid"}, help = FINDBYID_HELP + " Examples: "
      + "findbyid /tables/users --id user001")
  public void get(
      @CliOption(key = {"", "table", "t"}, mandatory = true, help = TABLE_PATH) String tablePath,
      @CliOption(key = {"id"}, mandatory = true, help = HELP_PARAM_ID) String _id,
      @CliOption(key = {"c", "where"}, help = HELP_PARAM_CONDITION) String conditionString,
      @CliOption(key = {"f", "fields"}, help = HELP_PARAM_PROJECTION) String projectionString,
      @CliOption(key = {"withtags", "withTags"}, help = HELP_PARAM_WITHTAGS, specifiedDefaultValue = "true") String withTags,
      @CliOption(key = {"pretty"}, help = HELP_PARAM_PRETTY, specifiedDefaultValue = "true") String pretty) throws IOException {
    // With specifiedDefaultValue = "true", a bare --pretty or --withtags arrives as "true", while
    // an omitted flag arrives without a value. getCmdJsonOptions turns both strings into the
    // printing options.
    JsonOptions jsonOptions = getCmdJsonOptions(withTags, pretty);
    // The condition and projection strings are passed as raw JSON text; TableOps parses them.
    tableOps_.findById(jsonOptions, tablePath, _id, conditionString, projectionString);
  }

  /**
   * A single command covers a lookup by id, a range read by id and a condition or query read. The
   * id option decides which path is taken.
   */
  @CliCommand(value = {"find"}, help = FIND_HELP + " Examples: "
      + "find /tables/users" + "; "
      + "find /tables/users --fromid user001 --toid user00a --limit 32")
  public void find(
      @CliOption(key = {"", "t", "table"}, mandatory = true, help = TABLE_PATH) String tablePath,
      @CliOption(key = {"indexName", "indexname"}) String indexName,
      @CliOption(key = {"id"}, help = HELP_PARAM_ID) String _id,
      @CliOption(key = {"fromid"}, help = HELP_PARAM_FROM_ID) String fromId,
      @CliOption(key = {"toid"}, help = HELP_PARAM_TO_ID) String toId,
      @CliOption(key = {"limit"}, help = HELP_PARAM_LIMIT) String limit,
      @CliOption(key = {"withtags", "withTags"}, help = HELP_PARAM_WITHTAGS, specifiedDefaultValue = "true") String withTags,
      @CliOption(key = {"pretty"}, help = HELP_PARAM_PRETTY, specifiedDefaultValue = "true") String pretty,
      @CliOption(key = {"offset"}, help = HELP_PARAM_OFFSET) String offset,
      @CliOption(key = {"orderby"}, help = HELP_PARAM_ORDERBY) String orderby,
      @CliOption(key = {"c", "where"}, help = HELP_PARAM_CONDITION) String conditionString,
      @CliOption(key = {"f", "fields"}, help = HELP_PARAM_PROJECTION) String projectionString,
      @CliOption(key = {"q", "query"}, mandatory = false, help = HELP_PARAM_QUERY) String queryString)
      throws IOException, OperationNotSupportedException {
    // Computed before the branch, so both lookup paths print with the same tag and pretty
    // settings.
    JsonOptions jsonOptions = getCmdJsonOptions(withTags, pretty);

    // Both branches are inside the try, so a DrillNotInClasspathException from either TableOps
    // call is converted below.
    try {
      // Without --id, the range and query options are used. For example, "find /tables/users
      // --fromid user001 --toid user00a --limit 32" reaches TableOps.find with fromId user001,
      // toId user00a and limit "32". The condition, projection, offset, orderby and query values
      // arrive unset.
      if (_id == null) {
        // limit and offset are still strings here; turning them into numbers is left to
        // TableOps.find.
        tableOps_.find(jsonOptions, tablePath, fromId, toId, limit, conditionString, projectionString, offset, orderby, queryString);
        return;
      } else {
        // With --id, only the condition and projection go along. fromid, toid, limit, offset,
        // orderby and query are dropped, so "find /tables/users --id user001 --limit 5" behaves
        // like findbyid.
        tableOps_.findById(jsonOptions, tablePath, _id, conditionString, projectionString);
        return;
      }
    } catch (DrillNotInClasspathException e) {
      // OperationNotSupportedException has no constructor that takes a cause, so initCause
      // attaches the original exception. Because initCause returns Throwable, the cast is needed
      // for the throw to match the declared exception type.
      throw (OperationNotSupportedException) new OperationNotSupportedException("Apache Drill jars are not found in the classpath!\n" +
          "Please ensure `mapr-drill-internal` package is installed.")
          .initCause(e);
    }
  }

  /**
   * Only the table path is taken; the listing itself and how it is printed are done by
   * TableOps.listIndex.
   */
  @CliCommand(value = {"indexlist"}, help = INDEX_LIST_HELP + " Examples: "
      + "indexlist /tables/users")
  public void indexlist(
      @CliOption(key = {"", "t", "table"}, mandatory = true, help = TABLE_PATH) String tablePath) {
    tableOps_.listIndex(tablePath);
  }

  // table as arg then --indexname as cmdOption
  @CliCommand(value = {"indexscan"}, help = INDEX_SCAN_HELP + " Examples: "
      + "indexscan /table --indexname idx --limit 7" + "; "
      + "indexscan /table --indexname idx --mode err")
  public void indexscan(
      @CliOption(key = {"", "t", "table"}, mandatory = true, help = TABLE_PATH) String tablePath,
      @CliOption(key = {"indexname", "indexName"}, mandatory = true, help = INDEX_NAME_HELP) String indexName,
      @CliOption(key = {"limit"}, help = HELP_PARAM_LIMIT) String limit,
      @CliOption(key = {"withtags", "withTags"}, help = HELP_PARAM_WITHTAGS, specifiedDefaultValue = "true") String withTags,
      @CliOption(key = {"pretty"}, help = HELP_PARAM_PRETTY, specifiedDefaultValue = "true") String pretty,
      @CliOption(key = {"mode"}, help = HELP_SCAN_MODE) String mode,
      @CliOption(key = {"c", "where"}, help = HELP_PARAM_CONDITION) String queryString,
      @CliOption(key = {"f", "fields"}, help = HELP_PARAM_PROJECTION) String projectionString,
      @CliOption(key = {"decodeindexedfields"}, help = HELP_PARAM_DIF, specifiedDefaultValue = "true") String decodeIndexedFields)
      throws IOException {

    // Uses the same flag handling as find, so --pretty and --withtags behave the same way in both
    // commands.
    JsonOptions jsonOptions = getCmdJsonOptions(withTags, pretty);
    // The two nulls fill scanIndex parameters that this command has no options for. The where
    // option, held in queryString here, is passed as the condition. mode takes the scan mode, such
    // as "err", and a bare --decodeindexedfields arrives as "true".
    tableOps_.scanIndex(jsonOptions, tablePath, indexName, null, null, limit,
        queryString, projectionString, mode, decodeIndexedFields);
  }

  /**
   * The id is mandatory, so at most one document is targeted per call. The optional condition is
   * handed to TableOps.deleteRow together with it.
   */
  @CliCommand(value = {"delete"}, help = DELETE_HELP)
  public void delete(@CliOption(key = {"", "t", "table"}, mandatory = true, help = TABLE_PATH) String tablePath,
                     @CliOption(key = {"id"}, mandatory = true, help = HELP_PARAM_ID) String id,
                     @CliOption(key = {"c", "where"}, mandatory = false, help = HELP_PARAM_CONDITION) String conditionString) throws IOException {
    tableOps_.deleteRow(tablePath, id, conditionString);
  }

  /**
   * The mutation is a JSON document of fields and values for the document with the given id. The
   * optional condition is forwarded with it.
   */
  @CliCommand(value = {"update"}, help = UPDATE_HELP)
  public void update(
      @CliOption(key = {"", "t", "table"}, mandatory = true, help = TABLE_PATH) String tablePath,
      @CliOption(key = {"id"}, mandatory = true, help = HELP_PARAM_ID) String _id,
      @CliOption(key = {"m", "mutation"}, mandatory = true, help = HELP_PARAM_MUTATION) String kvs,
      @CliOption(key = {"c", "where"}, mandatory = false, help = HELP_PARAM_CONDITION) String conditionString) throws IOException {
    // The mutation string is passed as kvs without checking; TableOps.update parses it.
    tableOps_.update(tablePath, _id, kvs, conditionString);
  }
}
