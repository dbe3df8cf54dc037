/*
 * Loads the error-messages resource bundle once and copies each message into a public static
 * String, so code that throws an error refers to a constant instead of looking up text. Every
 * lookup runs during class initialization, in declaration order: first the bundle, then each
 * getString call from top to bottom. Nothing is reloaded afterwards, so editing the properties
 * file or changing the default locale affects only a fresh class loader or JVM.
 */
package com.telvirel.document.exception;

import java.util.ResourceBundle;

/**
 * Centralized error message management using ResourceBundle.
 * Loads messages from error-messages.properties file.
 */
public final class ErrorMessages {
    /**
     * This field must stay above every constant, because static fields initialize in textual
     * order; placed lower, it would still be null when the first getString runs. The lookup uses
     * the default locale at first access, and because the hyphen in the base name is not legal in
     * a class name, the bundle can only come from a properties file.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("error-messages");
    
    private ErrorMessages() {
        // Utility class
    }
    
    // Connection errors
    public static final String CONNECTION_CLOSED = BUNDLE.getString("connection.closed");
    /**
     * These values come from method calls, not literals, so they are not compile-time constants:
     * callers read them at run time, which means new wording needs no recompile, but they can't
     * serve as switch labels or annotation values.
     */
    public static final String CONNECTION_ALREADY_CLOSED = BUNDLE.getString("connection.already.closed");
    public static final String DATABASE_CLOSED = BUNDLE.getString("database.closed");
    /**
     * If any key is absent, getString throws MissingResourceException inside the static
     * initializer; the first use of the class then fails with ExceptionInInitializerError, and
     * later uses fail with NoClassDefFoundError.
     */
    public static final String FAILED_TO_CREATE_STATEMENT = BUNDLE.getString("failed.to.create.statement");
    public static final String FAILED_TO_ESTABLISH_CONNECTION = BUNDLE.getString("failed.to.establish.connection");
    public static final String FAILED_TO_RETRIEVE_CHARSET = BUNDLE.getString("failed.to.retrieve.charset");
    public static final String JDBC_DRIVER_NOT_FOUND = BUNDLE.getString("jdbc.driver.not.found");
    /**
     * Lookups fall back along the locale chain, so a locale-specific file may leave out a key as
     * long as the base properties file has it.
     */
    public static final String FAILED_TO_COMMIT = BUNDLE.getString("failed.to.commit");
    public static final String FAILED_TO_ROLLBACK = BUNDLE.getString("failed.to.rollback");
    
    // Collection management errors
    public static final String COLLECTION_NOT_FOUND = BUNDLE.getString("collection.not.found");
    public static final String COLLECTION_ALREADY_EXISTS = BUNDLE.getString("collection.already.exists");
    /**
     * Each _SHORT constant reads its own key, so its wording is edited separately from the full
     * message it sits beside.
     */
    public static final String COLLECTION_NOT_EXIST_SHORT = BUNDLE.getString("collection.not.exist.short");
    public static final String FAILED_TO_CREATE_COLLECTION = BUNDLE.getString("failed.to.create.collection");
    public static final String FAILED_TO_SAVE_METADATA = BUNDLE.getString("failed.to.save.metadata");
    public static final String FAILED_TO_DROP_TABLE = BUNDLE.getString("failed.to.drop.table");
    public static final String FAILED_TO_DELETE_METADATA = BUNDLE.getString("failed.to.delete.metadata");
    /**
     * Because a missing key breaks class loading, even code paths that never throw this particular
     * error stop working when its entry is deleted.
     */
    public static final String FAILED_TO_CREATE_TABLE = BUNDLE.getString("failed.to.create.table");
    public static final String FAILED_TO_SAVE_METADATA_SHORT = BUNDLE.getString("failed.to.save.metadata.short");
    public static final String CANNOT_ACCESS_SHARED_VIA_CROSS = BUNDLE.getString("cannot.access.shared.via.cross");
    
    // CRUD operation errors
    public static final String DOCUMENT_CANNOT_BE_NULL = BUNDLE.getString("document.cannot.be.null");
    public static final String DOCUMENT_LIST_CANNOT_BE_NULL = BUNDLE.getString("document.list.cannot.be.null");
    /**
     * The class stores each text exactly as the bundle returns it and substitutes nothing into it;
     * any filling-in happens wherever the constant is used.
     */
    public static final String KEY_CANNOT_BE_NULL = BUNDLE.getString("key.cannot.be.null");
    public static final String FILTER_CANNOT_BE_NULL = BUNDLE.getString("filter.cannot.be.null");
    public static final String KEY_TYPE_NOT_AVAILABLE = BUNDLE.getString("key.type.not.available");
    public static final String FAILED_TO_FETCH_DOCUMENT = BUNDLE.getString("failed.to.fetch.document");
    
    // Streaming errors
    public static final String CANNOT_REWIND_STREAMING = BUNDLE.getString("cannot.rewind.streaming");
    
    // Identifier validation errors
    public static final String INVALID_IDENTIFIER = BUNDLE.getString("invalid.identifier");
    
    // JSON type errors
    public static final String INVALID_JSON_STRUCTURE = BUNDLE.getString("invalid.json.structure");
    public static final String INVALID_JSON_TYPE = BUNDLE.getString("invalid.json.type");
    public static final String INVALID_KEY_GENERATION_TYPE = BUNDLE.getString("invalid.key.generation.type");
    /**
     * Adding a message takes two matching edits: a key in the base properties file and a constant
     * here with the same key string.
     */
    public static final String INVALID_KEY_TYPE_NAME = BUNDLE.getString("invalid.key.type.name");
    public static final String INVALID_SIZE_IN_KEY_TYPE = BUNDLE.getString("invalid.size.in.key.type");
    
    // KeyTypeInfo errors
    public static final String KEY_COLUMN_INFO_REQUIRED = BUNDLE.getString("key.column.info.required");
    public static final String KEY_TYPE_NAME_REQUIRED = BUNDLE.getString("key.type.name.required");
    public static final String SQL_TYPE_NAME_REQUIRED = BUNDLE.getString("sql.type.name.required");
    /**
     * Properties-based bundles are read as UTF-8 by default, falling back to ISO-8859-1 when the
     * file is not valid UTF-8, so non-ASCII text needs no escapes in a UTF-8 file.
     */
    public static final String UNSUPPORTED_SQL_TYPE = BUNDLE.getString("unsupported.sql.type");
    public static final String SIZE_REQUIRED_FOR_VARCHAR = BUNDLE.getString("size.required.for.varchar");
    public static final String SIZE_REQUIRED_FOR_CHAR = BUNDLE.getString("size.required.for.char");
    public static final String POSITIVE_SIZE_REQUIRED = BUNDLE.getString("positive.size.required");
    
    // Key type and key generation compatibility errors
    public static final String INT_CANNOT_USE_UUID = BUNDLE.getString("int.cannot.use.uuid");
    public static final String SMALLINT_CANNOT_USE_UUID = BUNDLE.getString("smallint.cannot.use.uuid");
    public static final String BIGINT_CANNOT_USE_UUID = BUNDLE.getString("bigint.cannot.use.uuid");
    /**
     * The dots in key names carry no structure for ResourceBundle; each key is matched as a whole
     * string.
     */
    public static final String UUID_REQUIRES_VARCHAR32 = BUNDLE.getString("uuid.requires.varchar32");
    public static final String UUID_REQUIRES_CHAR32 = BUNDLE.getString("uuid.requires.char32");
    
    // JSONPath errors
    public static final String JSONPATH_REQUIRED = BUNDLE.getString("jsonpath.required");
    
    // Sort errors
    public static final String SORT_CANNOT_BE_NULL = BUNDLE.getString("sort.cannot.be.null");
    public static final String SORT_MUST_HAVE_FIELD = BUNDLE.getString("sort.must.have.field");
    public static final String INVALID_SORT_DIRECTION = BUNDLE.getString("invalid.sort.direction");
    /**
     * If the properties file repeats a key, loading keeps the last occurrence, so a later
     * duplicate silently replaces the text this constant gets.
     */
    public static final String INVALID_SORT_DIRECTION_TYPE = BUNDLE.getString("invalid.sort.direction.type");
    public static final String LIMIT_MUST_BE_POSITIVE = BUNDLE.getString("limit.must.be.positive");
    public static final String SKIP_MUST_BE_NONNEGATIVE = BUNDLE.getString("skip.must.be.nonnegative");
    
    // JSON parsing errors
    public static final String FAILED_TO_PARSE_JSON = BUNDLE.getString("failed.to.parse.json");
    
    // JSON column type errors
    public static final String INVALID_JSON_COLUMN_TYPE = BUNDLE.getString("invalid.json.column.type");
    public static final String INVALID_JSON_COLUMN_TYPE_NULL = BUNDLE.getString("invalid.json.column.type.null");
    /**
     * Class initialization finishes before any other thread can read these fields, and they can't
     * be reassigned, so concurrent readers need no locking.
     */
    public static final String INVALID_JSON_COLUMN_TYPE_STRING = BUNDLE.getString("invalid.json.column.type.string");
    public static final String INVALID_KEY_COLUMN_TYPE = BUNDLE.getString("invalid.key.column.type");
    public static final String INVALID_KEY_TYPE = BUNDLE.getString("invalid.key.type");
    public static final String INVALID_KEY_GENERATION_TYPE_STRING = BUNDLE.getString("invalid.key.generation.type.string");
    public static final String KEY_GENERATION_TYPE_NULL = BUNDLE.getString("key.generation.type.null");
    
    // REST response errors
    public static final String REST_RESPONSE_DOCUMENT_REQUIRED = BUNDLE.getString("rest.response.document.required");
    public static final String REST_RESPONSE_DOCUMENT_MUST_BE_OBJECT = BUNDLE.getString("rest.response.document.must.be.object");
    /**
     * A key string here that differs from the file, even by one character, fails at class load,
     * not at the point where the message is thrown.
     */
    public static final String FAILED_TO_PARSE_REST_RESPONSE = BUNDLE.getString("failed.to.parse.rest.response");
    
    // Key handling errors
    public static final String KEY_VALUE_CANNOT_BE_NULL = BUNDLE.getString("key.value.cannot.be.null");
    public static final String KEY_TYPE_NOT_DEFINED = BUNDLE.getString("key.type.not.defined");
    public static final String KEY_TYPE_MISMATCH = BUNDLE.getString("key.type.mismatch");
    /**
     * Removing a constant while keeping its key in the file causes no error; only a key missing
     * from the file breaks initialization.
     */
    public static final String KEY_TYPE_MISMATCH_GOT = BUNDLE.getString("key.type.mismatch.got");
    public static final String STRING_KEY_CANNOT_BE_EMPTY = BUNDLE.getString("string.key.cannot.be.empty");
    
    // Table validation errors
    public static final String TABLE_VALIDATION_FAILED = BUNDLE.getString("table.validation.failed");
    public static final String COLUMN_MISSING = BUNDLE.getString("column.missing");
    public static final String COLUMN_TYPE_MISMATCH = BUNDLE.getString("column.type.mismatch");
    public static final String COLUMN_SIZE_MISMATCH = BUNDLE.getString("column.size.mismatch");
    /**
     * The constants never refer to one another, so they can be reordered or regrouped freely, as
     * long as BUNDLE stays first.
     */
    public static final String KEY_COLUMN_MUST_BE_PRIMARY_KEY = BUNDLE.getString("key.column.must.be.primary.key");
    public static final String COLUMN_MISSING_WITH_TYPE = BUNDLE.getString("column.missing.with.type");
    public static final String COLUMN_MISSING_WITH_TYPE_SIZE = BUNDLE.getString("column.missing.with.type.size");
    
    // Filter operator errors
    public static final String OPERATOR_MUST_CONTAIN_ARRAY = BUNDLE.getString("operator.must.contain.array");
    public static final String LOGICAL_OPERATOR_MUST_CONTAIN_OBJECTS = BUNDLE.getString("logical.operator.must.contain.objects");
    public static final String OPERATOR_MUST_CONTAIN_OBJECT = BUNDLE.getString("operator.must.contain.object");
    public static final String OPERATOR_REQUIRES_ARRAY = BUNDLE.getString("operator.requires.array");
    public static final String UNSUPPORTED_OPERATOR = BUNDLE.getString("unsupported.operator");
    public static final String UNSUPPORTED_OPERATOR_FOR_FIELD = BUNDLE.getString("unsupported.operator.for.field");
    /**
     * getBundle caches bundles, so other classes asking for the same base name and locale get the
     * already loaded instance.
     */
    public static final String UNSUPPORTED_OPERATOR_IN_ELEMMATCH = BUNDLE.getString("unsupported.operator.in.elemmatch");
    public static final String UNSUPPORTED_OPERATOR_IN_ELEMMATCH_PATH = BUNDLE.getString("unsupported.operator.in.elemmatch.path");
    public static final String UNSUPPORTED_OPERATOR_IN_ELEMMATCH_NOT = BUNDLE.getString("unsupported.operator.in.elemmatch.not");
    public static final String ELEMMATCH_MUST_CONTAIN_OBJECT = BUNDLE.getString("elemmatch.must.contain.object");
    public static final String ELEMMATCH_ARRAY_REQUIRED = BUNDLE.getString("elemmatch.array.required");
    public static final String ELEMMATCH_OBJECTS_REQUIRED = BUNDLE.getString("elemmatch.objects.required");
    public static final String ELEMMATCH_NOT_MUST_CONTAIN_OBJECT = BUNDLE.getString("elemmatch.not.must.contain.object");
    public static final String ELEMMATCH_DECIMAL128_NOT_SUPPORTED = BUNDLE.getString("elemmatch.decimal128.not.supported");
    public static final String REGEX_PATTERN_REQUIRED = BUNDLE.getString("regex.pattern.required");
    public static final String REGEX_OPTIONS_STRING_REQUIRED = BUNDLE.getString("regex.options.string.required");
    public static final String UNSUPPORTED_TYPE_IN_JSON_EXISTS = BUNDLE.getString("unsupported.type.in.json.exists");
    public static final String DATE_TYPE_NOT_SUPPORTED_JSON_EXISTS = BUNDLE.getString("date.type.not.supported.json.exists");
    /**
     * Each value is fixed when the class initializes; a program that switches the default locale
     * later keeps these texts in the locale that applied at first use.
     */
    public static final String BINARY_TYPE_NOT_SUPPORTED_JSON_EXISTS = BUNDLE.getString("binary.type.not.supported.json.exists");
    public static final String ARRAY_TYPE_NOT_SUPPORTED_JSON_EXISTS = BUNDLE.getString("array.type.not.supported.json.exists");
    public static final String DATE_TYPE_NOT_SUPPORTED_PARAM = BUNDLE.getString("date.type.not.supported.param");
    public static final String BINARY_TYPE_NOT_SUPPORTED_PARAM = BUNDLE.getString("binary.type.not.supported.param");
    
    // Metadata errors
    public static final String FAILED_TO_RETRIEVE_METADATA = BUNDLE.getString("failed.to.retrieve.metadata");
    /**
     * A failed lookup makes the whole class unusable, so a missing metadata message surfaces as a
     * class loading error, even where the code was handling a different failure.
     */
    public static final String FAILED_TO_RETRIEVE_ALL_METADATA = BUNDLE.getString("failed.to.retrieve.all.metadata");
    public static final String FAILED_TO_RETRIEVE_ALL_METADATA_ADMIN = BUNDLE.getString("failed.to.retrieve.all.metadata.admin");
    public static final String FAILED_TO_DELETE_COLLECTION_METADATA = BUNDLE.getString("failed.to.delete.collection.metadata");
    public static final String FAILED_TO_RETRIEVE_SHARED_METADATA = BUNDLE.getString("failed.to.retrieve.shared.metadata");
    public static final String FAILED_TO_RETRIEVE_ALL_SHARED = BUNDLE.getString("failed.to.retrieve.all.shared");
    public static final String FAILED_TO_RETRIEVE_WITH_SHARED = BUNDLE.getString("failed.to.retrieve.with.shared");
    public static final String MISSING_METADATA_FIELD_KEY_COLUMN_INFO = BUNDLE.getString("missing.metadata.field.key.column.info");
    
    /**
     * Lookup is by exact, case-sensitive key, so the casing in the file must match the literal
     * here.
     */
    public static final String FAILED_TO_FIND_ARRAY_BRACKETS = BUNDLE.getString("failed.to.find.array.brackets");
    
    // Utility class errors
    public static final String UTILITY_CLASS_INSTANTIATION = BUNDLE.getString("utility.class.instantiation");
    
    /**
     * The bundle is found through the class loader that loaded this class, so the properties file
     * must be visible on that loader's classpath.
     */
    public static final String JSON_SIZE_EXCEEDS_VARCHAR = BUNDLE.getString("json.size.exceeds.varchar");
    
    // Sort direction errors
    public static final String INVALID_SORT_DIRECTION_VALUE_INT = BUNDLE.getString("invalid.sort.direction.value.int");
    public static final String INVALID_SORT_DIRECTION_VALUE_STRING = BUNDLE.getString("invalid.sort.direction.value.string");
    /**
     * Related constants such as the sort-direction variants each use a separate key, so one can be
     * reworded without affecting the others.
     */
    public static final String INVALID_SORT_DIRECTION_TYPE_DETAIL = BUNDLE.getString("invalid.sort.direction.type.detail");
    
    // Key generation errors
    public static final String UNSUPPORTED_KEY_GENERATION_TYPE_DETAIL = BUNDLE.getString("unsupported.key.generation.type.detail");
    
    // Key type validation errors
    public static final String INVALID_KEY_TYPE_FOR_OPERATION = BUNDLE.getString("invalid.key.type.for.operation");
    
    // Client ID errors
    public static final String INVALID_CLIENT_ID_FORMAT = BUNDLE.getString("invalid.client.id.format");
    
    /**
     * Only the strings are kept after initialization; the class holds on to the bundle itself
     * through BUNDLE but never reads it again.
     */
    public static final String CONNECTION_FAILED = BUNDLE.getString("connection.failed");
    
    // Document iteration errors
    public static final String NO_MORE_DOCUMENTS = BUNDLE.getString("no.more.documents");
    
    // Environment and database setup errors
    public static final String ENV_VAR_NOT_SET = BUNDLE.getString("env.var.not.set");
    public static final String FAILED_TO_INIT_DATABASE = BUNDLE.getString("failed.to.init.database");
    public static final String FAILED_TO_UNINSTALL_DATABASE = BUNDLE.getString("failed.to.uninstall.database");
    public static final String SQL_FILE_NOT_FOUND = BUNDLE.getString("sql.file.not.found");
    /**
     * Initialization is all-or-nothing: if this last lookup fails, none of the constants above
     * become readable either.
     */
    public static final String SQL_EXECUTION_FAILED = BUNDLE.getString("sql.execution.failed");
}
