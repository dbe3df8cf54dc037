package com.telvirel.document.impl;

import com.telvirel.document.api.TelvirelCollection;
import com.telvirel.document.api.TelvirelDatabase;
import com.telvirel.document.api.TelvirelDocument;
import com.telvirel.document.api.DocResult;
import com.telvirel.document.api.FindOperation;
import com.telvirel.document.api.InsertResult;
import com.telvirel.document.api.JsonColumnType;
import com.telvirel.document.api.KeyGenerationType;
import com.telvirel.document.api.UpdateResult;
import com.telvirel.document.api.domain.CollectionMetaData;
import com.telvirel.document.api.domain.InsertResultImpl;
import com.telvirel.document.config.DocumentApiConfiguration;
import com.telvirel.document.exception.TelvirelCollectionException;
import com.telvirel.document.exception.TelvirelConnectionException;
import com.telvirel.document.exception.ClientKeyRequiredException;
import com.telvirel.document.exception.ErrorMessages;
import com.telvirel.document.exception.ExceptionTranslator;
import com.telvirel.document.logging.TelvirelLog;
import com.telvirel.document.util.JsonPathTranslator;
import com.telvirel.document.util.MongoQueryTranslator;
import com.telvirel.document.util.SpringTransactionUtils;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * TelvirelCollection 인터페이스를 구현한 클래스
 */
public class TelvirelCollectionImpl implements TelvirelCollection, FindOperation
{
    /**
     * This is the byte size above which JSON text is bound as a character stream instead of a
     * string. Collections with a VARCHAR JSON column reject such documents.
     */
    public static final int MAX_JSON_VARCHAR_LENGTH = 32000;
    
    // SQL 상수
    private static final String COUNT_QUERY = "SELECT count(*) FROM ";
    /**
     * The placeholder order is fixed: the modifying user first, the document second, then whatever
     * the WHERE clause adds. bindUpdateParameters binds in this order.
     */
    private static final String UPDATE_QUERY = " SET LAST_MODIFIED=SYSDATE, LAST_MODIFIED_BY=?, DOCUMENT=? WHERE ";
    
    /** 로거 */
    private static final Logger mLogger = Logger.getLogger(TelvirelCollectionImpl.class.getName());    
    
    /** 컬렉션 이름 */
    private final String mName;
    
    /** 테이블 이름*/
    private final String mTableName;
    
    /** 데이터베이스 연결 객체 */
    private final Connection mConn;
    
    /** 부모 데이터베이스 */
    private final TelvirelDatabase mDb;
    
    /** 문서 삽입용 Prepared Statement */
    private PreparedStatement mStmtForInsert;

    /** 키 기반 업데이트용 Prepared Statement */
    private PreparedStatement mStmtForKeyUpdate;

    /** 키 기반 삭제용 Prepared Statement */
    private PreparedStatement mStmtForKeyDelete;

    /** 키 기반 조회용 Prepared Statement */
    private PreparedStatement mStmtForKeyFind;

    /** 전체 카운트용 Prepared Statement */
    private PreparedStatement mStmtForTotalCount;
    
    /** 현재 요청된 find 쿼리에서 사용된 파라미터 목록 (Prepared Statement용) */
    private List<Object> mCurrentParameters;
    
    /** Find 쿼리 */
    private String mFindQuery;
    
    /** Find 쿼리의 LIMIT 설정값 */
    private int mLimit;
    
    /** Find 쿼리의 OFFSET 설정값 */
    private int mOffset;
    
    /** FIND 쿼리의 ORDER BY 쿼리 (GENERATE된 쿼리) */
    private String mOrderBy;
    
    /** 컬렉션 메타데이터 */
    private final CollectionMetaData mColMetaInfo;

    /** 현재 세션의 사용자 ID */
    private String mCurrentUserId;
    
    /**
     * 기존 테이블에서 가져온 CollectionMetaData로 컬렉션을 생성한다.
     * 
     * @param aDb 부모 데이터베이스
     * @param aMetaInfo 컬렉션 메타데이터
     */
    public TelvirelCollectionImpl(TelvirelDatabaseImpl aDb, CollectionMetaData aMetaInfo) {
        mDb = aDb;
        mName = aMetaInfo.collectionName();
        mConn = aDb.getConnection();
        // The table name is wrapped in the database quote string once, here, so every query built
        // later uses the quoted form.
        mTableName = mDb.getQuoteStr() + aMetaInfo.tableName() + mDb.getQuoteStr();
        mColMetaInfo = aMetaInfo;
    }
    
    /**
     * JSON 문자열로부터 TelvirelDocument를 생성한다.
     * 
     * @param aJsonContent JSON 형태의 문자열
     * @return 생성된 TelvirelDocument
     */
    @Override
    public TelvirelDocument createDocument(String aJsonContent) {
        return TelvirelDocument.createFromJson(aJsonContent, mColMetaInfo.keyColumnName(), mColMetaInfo.keyType());
    }

    /**
     * 키(키)와 JSON 문자열로부터 TelvirelDocument를 생성한다.
     * 키 값은 컬렉션 메타데이터의 keyType에 맞게 변환한다.
     * 
     * @param aKey 문서의 고유 키 (Object 타입으로 받아서 내부에서 변환)
     * @param aJsonContent JSON 형태의 문자열
     * @return 생성된 TelvirelDocument
     */
    @Override
    public TelvirelDocument createDocument(Object aKey, String aJsonContent) {
        TelvirelDocument sDoc = createDocument(aJsonContent);
        
        // 키 값 타입 변환
        Object sConvertedKey = convertKeyToExpectedType(aKey);
        // The key is converted to the metadata key type before it is set, so a Long passed for an
        // Integer key is stored as an Integer.
        sDoc.setKeyValue(sConvertedKey);
        
        return sDoc;
    }
    
    /**
     * 키 값을 컬렉션 메타데이터가 예상하는 타입으로 변환한다.
     * 숫자 키는 Short, Integer, Long 중 예상 타입으로 변환하고, 그 외에는 그대로 반환한다.
     * 
     * @param aKey 변환할 키 값
     * @return 컬렉션 메타데이터가 예상하는 타입으로 변환된 키 값
     */
    private Object convertKeyToExpectedType(Object aKey) {
        if (aKey == null) {
            return null;
        }
        
        // 컬렉션 메타데이터에서 예상하는 키 타입 확인
        Class<?> sExpectedType = mColMetaInfo.keyType();
        
        // 이미 예상 타입과 일치하는 경우 그대로 반환
        if (sExpectedType.isInstance(aKey)) {
            return aKey;
        }

        // 타입이 다른 경우 변환 시도
        if (aKey instanceof Number sNumber) {
            if (sExpectedType == Short.class) {
                return sNumber.shortValue();
            } else if (sExpectedType == Integer.class) {
                return sNumber.intValue();
            } else if (sExpectedType == Long.class) {
                return sNumber.longValue();
            }
        }

        return aKey;
    }

    /**
     * 컬렉션 테이블로부터 문서의 개수를 조회한다.
     * 
     * @return 테이블에 저장된 레코드 개수
     */
    @Override
    public long countDocuments() {
        return getCount(COUNT_QUERY + mTableName);
    }

    /**
     * 필터 조건랑 일치하는 문서의 개수를 조회한다.
     * 
     * @param aFilter 필터 조건을 담은 문서
     * @return 필터 조건과 일치하는 레코드 개수
     */
    @Override
    public long countDocuments(TelvirelDocument aFilter) {
        if (aFilter == null) {
            throw new TelvirelCollectionException(ErrorMessages.FILTER_CANNOT_BE_NULL);
        }
        try {
            MongoQueryTranslator.SqlResult sSqlResult = MongoQueryTranslator.convertWithParameters(aFilter);
            String sCountQuery = COUNT_QUERY + mTableName + " WHERE " + sSqlResult.sql();
            return getCountWithCond(sCountQuery, sSqlResult.parameters());
        } catch (RuntimeException sEx) {
            throw ExceptionTranslator.translateException(sEx, "countDocuments");
        }
    }

    /**
     * JSON 쿼리 조건으로 문서 개수를 조회한다.
     *
     * @param aJsonPath JSON 쿼리 조건
     * @return 조건과 일치하는 레코드 개수
     * @throws TelvirelCollectionException 조건이 null이거나 비어 있는 경우
     */
    @Override
    public long countDocumentsByJsonPath(String aJsonPath) {
        if (aJsonPath == null || aJsonPath.trim().isEmpty()) {
            throw new TelvirelCollectionException(ErrorMessages.JSONPATH_REQUIRED);
        }
        try {
            JsonPathTranslator.SqlResult sSqlResult = JsonPathTranslator.convert(aJsonPath);
            String sCountQuery = COUNT_QUERY + mTableName + " WHERE " + sSqlResult.sql();
            return getCountWithCond(sCountQuery, sSqlResult.parameters());
        } catch (RuntimeException sEx) {
            throw ExceptionTranslator.translateException(sEx, "countDocumentsByJsonPath");
        }
    }
    
    /**
     * 필터 조건에 맞는 문서들을 조회한다.
     * 
     * @param aFilter 필터 조건을 담은 문서
     * @return 조건에 맞는 문서들을 담은 FindOperation 객체
     */
    @Override
    public FindOperation findByCond(TelvirelDocument aFilter) {
        if (aFilter == null) {
            throw new TelvirelCollectionException(ErrorMessages.FILTER_CANNOT_BE_NULL);
        }
        try {
            MongoQueryTranslator.SqlResult sSqlResult = MongoQueryTranslator.convertWithParameters(aFilter);
            mFindQuery = makeFindQuery(null) + " WHERE " + sSqlResult.sql();
            mCurrentParameters = sSqlResult.parameters();
            return this;
        } catch (RuntimeException sEx) {
            throw ExceptionTranslator.translateException(sEx, "findByCond");
        }

    }

    /**
     * JSON 쿼리 조건으로 문서를 조회한다.
     *
     * @param aJsonPath JSON 쿼리 조건
     * @return 조건에 맞는 문서들을 담은 FindOperation 객체
     * @throws TelvirelCollectionException 조건이 null이거나 비어 있는 경우
     */
    @Override
    public FindOperation findByJsonPath(String aJsonPath) {
        if (aJsonPath == null || aJsonPath.trim().isEmpty()) {
            throw new TelvirelCollectionException(ErrorMessages.JSONPATH_REQUIRED);
        }

        try {
            JsonPathTranslator.SqlResult sSqlResult = JsonPathTranslator.convert(aJsonPath);
            mFindQuery = makeFindQuery(null) + " WHERE " + sSqlResult.sql();
            mCurrentParameters = new ArrayList<>(sSqlResult.parameters());
            return this;
        } catch (RuntimeException sEx) {
            throw ExceptionTranslator.translateException(sEx, "findByJsonPath");
        }
    }

    /**
     * 모든 문서들을 조회한다.
     * 
     * @return 조건에 맞는 문서들을 담을 FindOperation 객체
     */
    @Override
    public FindOperation find() {
        mFindQuery = makeFindQuery(null);
        mCurrentParameters = new ArrayList<>();
        return this;
    }

    @Override
    public TelvirelDocument findOne(Object aKey) {
        validateKeyType(aKey, "findOne");

        // The result is closed on every path. Only the first matching row is returned, and null
        // means no match.
        try (DocResult sResult = findInternalWithKey(aKey)) {
            if (!sResult.hasNext()) {
                return null;
            }
            return sResult.next();
        }
    }
    
    /**
     * find로 설정해둔 쿼리를 실행한다.
     * 
     * @return 쿼리 실행 결과인 DocResult 객체
     */
    @Override
    public DocResult execute() {
        // Both steps append to mFindQuery in place, so each find, findByCond or findByJsonPath
        // call should be followed by at most one execute. A second execute would append ORDER BY
        // and LIMIT again. The sort, skip and limit are then cleared, so the next query starts
        // without them.
        generateOrderByQuery();
        generatePagingQuery();
        mOrderBy = null;
        mLimit = 0;
        mOffset = 0;

        if (TelvirelLog.isLoggingEnabled()) {
            mLogger.fine(() -> "Executing query: \n" + mFindQuery);
            if (mCurrentParameters != null && !mCurrentParameters.isEmpty()) {
                mLogger.fine(() -> "Parameters: " + mCurrentParameters);
            }
        }

        return createDocResult(mCurrentParameters);
    }

    /**
     * 주어진 TelvirelDocument를 이 컬렉션에 삽입합니다.
     * 문서 삽입은 컬렉션의 키 생성 전략({@link KeyGenerationType})에 따라 처리됩니다.
     * <ul>
     *   <li>{@link KeyGenerationType#CLIENT}: 클라이언트가 문서에 키를 반드시 설정해야 합니다. 설정하지 않으면 예외가 발생합니다.</li>
     *   <li>{@link KeyGenerationType#UUID}: 라이브러리가 UUID를 생성하여 문서의 키로 설정합니다. 원본 {@code doc} 객체의 키도 생성된 UUID 값으로 업데이트됩니다.</li>
     * </ul>
     * JSON 문자열 크기가 32000바이트를 초과하는 경우 스트림으로 바인딩되며, JSON 컬럼이 VARCHAR이면 예외가 발생합니다.
     * 
     * @param aDoc 삽입할 TelvirelDocument. {@code null}일 수 없습니다.
     * @return {@link InsertResult} 삽입 결과(생성된 키, 타입, 영향받은 행 수 포함)를 담은 객체
     * @throws TelvirelCollectionException 입력된 문서가 null인 경우 발생합니다.
     * @throws ClientKeyRequiredException {@link KeyGenerationType#CLIENT} 전략에서 클라이언트가 키를 설정하지 않은 경우 발생합니다.
     * @see KeyGenerationType
     */
    @Override
    public InsertResult insertOne(TelvirelDocument aDoc) {
        if (aDoc == null) {
            throw new TelvirelCollectionException(ErrorMessages.DOCUMENT_CANNOT_BE_NULL);
        }
        
        return executeInTransaction(() -> executeInsertOne(aDoc), "insertOne");
    }
    
    private InsertResult executeInsertOne(TelvirelDocument aDoc) throws SQLException {
        String sJsonStr = aDoc.toJson();
        boolean sNeedsStream = checkJsonStrSize(sJsonStr);
        // Oversize JSON cannot go into a VARCHAR JSON column. This check fails before a key is
        // generated or any parameter is bound.
        if (sNeedsStream && mColMetaInfo.jsonColumnType() == JsonColumnType.VARCHAR) {
            throw new TelvirelCollectionException(ErrorMessages.JSON_SIZE_EXCEEDS_VARCHAR);
        }
        Object sKeyObj = getKeyValue(aDoc);
        // The VALUES list is positional: key, created time, created by, modified time, modified
        // by, document. The table's column order must match it, and parameters 1 to 4 below are
        // bound in that order.
        String sQuery = "INSERT INTO " + mTableName + " VALUES(?, SYSDATE, ?, SYSDATE, ?, ?)";
        mStmtForInsert = prepareStatementWithCaching(mStmtForInsert, sQuery);
        mStmtForInsert.setObject(1, sKeyObj);
        mStmtForInsert.setString(2, mCurrentUserId);
        mStmtForInsert.setString(3, mCurrentUserId);
        
        if (sNeedsStream) {
            // The stream length is the char count, not the byte size tested above, because
            // setCharacterStream counts characters.
            mStmtForInsert.setCharacterStream(4, new StringReader(sJsonStr), sJsonStr.length());
        } else {
            mStmtForInsert.setString(4, sJsonStr);
        }

        if (TelvirelLog.isLoggingEnabled()) {
            mLogger.fine(() -> "Executing PreparedStatement: \n" + sQuery);
            mLogger.fine(() -> "Parameters: " + Arrays.asList(sKeyObj, sJsonStr));
        }

        int sAffectedRows = mStmtForInsert.executeUpdate();
        if (TelvirelLog.isLoggingEnabled()) {
            mLogger.fine(() -> "Document inserted successfully. Affected rows: " + sAffectedRows);
        }

        // InsertResultImpl을 생성할 때, 키의 예상 타입을 전달
        return new InsertResultImpl(sKeyObj, mColMetaInfo.keyType(), sAffectedRows);
    }
    
    /**
     * 주어진 여러 TelvirelDocument를 이 컬렉션에 한 번에 삽입합니다.
     * 이 메소드는 JDBC Batch 처리를 사용합니다.
     * 
     * @param aDocs 삽입할 TelvirelDocument의 리스트. {@code null}일 수 없습니다.
     * @return 각 문서의 삽입 결과(생성된 키, 타입, 영향받은 행 수)를 담은 {@link InsertResultImpl} 리스트
     */
    @Override
    public List<InsertResult> insertMany(List<TelvirelDocument> aDocs) {
        if (aDocs == null) {
            throw new TelvirelCollectionException(ErrorMessages.DOCUMENT_LIST_CANNOT_BE_NULL);
        }
        
        return executeInTransaction(() -> insertManyBatch(aDocs), "insertMany");
    }
    
    @Override
    public UpdateResult replaceOne(Object aKey, TelvirelDocument aDoc) {
        validateKeyType(aKey, "replaceOne");
        
        int sUpdatedCount = executeInTransaction(() -> executeReplaceWithKey(aDoc, aKey), "replaceOne");
        return () -> sUpdatedCount;
    }

    @Override
    public UpdateResult replaceOneByCond(TelvirelDocument aFilter, TelvirelDocument aDoc) {
        if (aFilter == null) {
            throw new TelvirelCollectionException(ErrorMessages.FILTER_CANNOT_BE_NULL);
        }
        
        // The filter is translated before the transaction wrapper runs. A translation error is
        // therefore thrown directly, without ExceptionTranslator or abortTrans.
        MongoQueryTranslator.SqlResult sSqlResult = MongoQueryTranslator.convertWithParameters(aFilter);
        int sUpdatedCount = executeInTransaction(() -> 
            executeReplaceWithCond(aDoc, sSqlResult), "replaceOneByCond");
        return () -> sUpdatedCount;
    }
    
    @Override
    public UpdateResult deleteOne(Object aKey) {
        validateKeyType(aKey, "deleteOne");
        
        int sDeletedCount = executeInTransaction(() -> executeDeleteOne(aKey), "deleteOne");
        return () -> sDeletedCount;
    }

    @Override
    public UpdateResult deleteOneByCond(TelvirelDocument aFilter) {
        if (aFilter == null) {
            throw new TelvirelCollectionException(ErrorMessages.FILTER_CANNOT_BE_NULL);
        }
        
        MongoQueryTranslator.SqlResult sSqlResult = MongoQueryTranslator.convertWithParameters(aFilter);
        // LIMIT 1 removes at most one matching row. deleteMany builds the same statement without
        // it.
        String sQuery = "DELETE " + mTableName + " WHERE " + sSqlResult.sql() + " LIMIT 1";
        
        int sDeletedCount = executeInTransaction(() -> 
            executeDeleteByCond(sQuery, sSqlResult.parameters()), "deleteOneByCond");
        return () -> sDeletedCount;
    }
    
    /**
     * 필터 조건에 맞는 모든 문서를 삭제
     */
    @Override
    public UpdateResult deleteMany(TelvirelDocument aFilter) {
        if (aFilter == null) {
            throw new TelvirelCollectionException(ErrorMessages.FILTER_CANNOT_BE_NULL);
        }
        
        MongoQueryTranslator.SqlResult sSqlResult = MongoQueryTranslator.convertWithParameters(aFilter);
        String sQuery = "DELETE " + mTableName + " WHERE " + sSqlResult.sql();
        
        int sDeletedCount = executeInTransaction(() -> 
            executeDeleteByCond(sQuery, sSqlResult.parameters()), "deleteMany");
        return () -> sDeletedCount;
    }
    
    private int getBatchSize() {
        return DocumentApiConfiguration.getInstance().getBatchInsertDefaultSize();
    }

    /**
     * 쿼리 결과를 반환할 때 사용될 skip 값을 설정
     */
    @Override
    public FindOperation skip(int aSize) {
        if (aSize < 0) {
            throw new TelvirelCollectionException(ErrorMessages.SKIP_MUST_BE_NONNEGATIVE);
        }
        mOffset = aSize;
        return this;
    }
    
    /**
     * 쿼리 결과를 반환할 때 사용될 limit 값을 설정
     */
    @Override
    public FindOperation limit(int aLimit) {
        // limit needs at least 1 while skip accepts 0. generatePagingQuery reads a limit of 0 as
        // "no limit".
        if (aLimit < 1) {
            throw new TelvirelCollectionException(ErrorMessages.LIMIT_MUST_BE_POSITIVE);
        }
        mLimit = aLimit;
        return this;
    }

    /**
     * 쿼리 결과를 반환할 때 Order By 기준을 설정
     */
    @Override
    public FindOperation sort(TelvirelDocument aSort) {
        if (aSort == null || aSort.isEmpty()) {
            throw new TelvirelCollectionException(ErrorMessages.SORT_CANNOT_BE_NULL);
        }
        
        // mOrderBy is cleared first, so a sort call that fails leaves no ordering from an earlier
        // sort call.
        mOrderBy = "";
        try {
            StringBuilder sOrderByBuilder = new StringBuilder();
            boolean sFirstField = true;
            
            for (Map.Entry<String, Object> sEntry : aSort.entrySet()) {
                // Field names are validated before they are placed inside the SQL string literal
                // of the JSON path.
                String sFieldName = MongoQueryTranslator.validateFieldPath(sEntry.getKey());
                String sOrderDirection = getOrderDirection(sEntry, sFieldName);
                
                if (!sFirstField) {
                    sOrderByBuilder.append(", ");
                }
                
                // For example, {"age": -1, "name": "asc"} becomes "ORDER BY JSON_VALUE(DOCUMENT,
                // '$.age') DESC, JSON_VALUE(DOCUMENT, '$.name') ASC", in the document's entry
                // order.
                sOrderByBuilder.append("JSON_VALUE(DOCUMENT, '$.")
                              .append(sFieldName)
                              .append("') ")
                              .append(sOrderDirection);
                sFirstField = false;
            }
            
            if (sOrderByBuilder.isEmpty()) {
                throw new TelvirelCollectionException(ErrorMessages.SORT_MUST_HAVE_FIELD);
            }
            
            mOrderBy = "ORDER BY " + sOrderByBuilder;
            return this;
            
        } catch (ClassCastException sEx) {
            throw new TelvirelCollectionException("Invalid JSON structure in sort specification: " + sEx.getMessage(), sEx);
        } catch (IllegalArgumentException sEx) {
            throw new TelvirelCollectionException(sEx.getMessage(), sEx);
        }
    }
    
    @NotNull
    private static String getOrderDirection(Map.Entry<String, Object> aEntry, String aFieldName) {
        Object sValue = aEntry.getValue();
        String sOrderDirection;
        
        // Only Integer 1 or -1 and the words ASC, ASCENDING, DESC and DESCENDING are accepted. The
        // words may be in any case and surrounding spaces are ignored. A Long, or a Double such as
        // 1.0, is rejected as the wrong type.
        if (sValue instanceof Integer) {
            int sIntValue = (Integer) sValue;
            if (sIntValue == 1) {
                sOrderDirection = "ASC";
            } else if (sIntValue == -1) {
                sOrderDirection = "DESC";
            } else {
                throw new TelvirelCollectionException(
                    String.format(ErrorMessages.INVALID_SORT_DIRECTION_VALUE_INT, aFieldName));
            }
        } else if (sValue instanceof String) {
            String sStringValue = ((String) sValue).trim().toUpperCase();
            if (sStringValue.equals("ASC") || sStringValue.equals("ASCENDING")) {
                sOrderDirection = "ASC";
            } else if (sStringValue.equals("DESC") || sStringValue.equals("DESCENDING")) {
                sOrderDirection = "DESC";
            } else {
                throw new TelvirelCollectionException(
                    String.format(ErrorMessages.INVALID_SORT_DIRECTION_VALUE_STRING, aFieldName));
            }
        } else {
            throw new TelvirelCollectionException(
                String.format(ErrorMessages.INVALID_SORT_DIRECTION_TYPE_DETAIL, aFieldName));
        }
        return sOrderDirection;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public KeyGenerationType getGenerationType() {
        return mColMetaInfo.keyGenerationType();
    }

    @Override
    public CollectionMetaData getMetadata() {
        return mColMetaInfo;
    }

    @Override
    public void close() {
        // Statements are closed before the collection is unregistered from its database.
        closeResources();
        mDb.unregisterCollection(this);
    }
    
    @Override
    public void closeResources() {
        closeQuietly(mStmtForInsert);
        closeQuietly(mStmtForKeyUpdate);
        closeQuietly(mStmtForTotalCount);
        closeQuietly(mStmtForKeyFind);
        closeQuietly(mStmtForKeyDelete);
    }
    
    @Override
    public void setCurrentUserId(String aUserId) {
        mCurrentUserId = aUserId;
    }
    
    @Override
    public String getCurrentUserId() {
        return mCurrentUserId;
    }

    /**
     * 트랜잭션 내에서 작업을 실행하는 공통 패턴
     */
    private <T> T executeInTransaction(Callable<T> aAction, String aOperationName) {
        try {
            // Any exception from the action aborts the transaction, including one already
            // translated. It is then rethrown through ExceptionTranslator with the operation name.
            T sResult = aAction.call();
            endTrans();
            return sResult;
        } catch (Exception sEx) {
            abortTrans();
            throw ExceptionTranslator.translateException(sEx, aOperationName);
        }
    }
    
    /**
     * COUNT 쿼리를 실행하는 공통 메서드
     */
    private long executeCountQuery(PreparedStatement aStmt) throws SQLException {
        long sCount = 0;
        // With no row returned, the count stays 0.
        try (ResultSet sRs = aStmt.executeQuery()) {
            if (sRs.next()) {
                sCount = sRs.getLong(1);
            }
        }
        return sCount;
    }
    
    /**
     * 새 PreparedStatement로 COUNT 수행
     */
    private long getCountWithNewStatement(String aQuery, List<Object> aParameters) {
        if (TelvirelLog.isLoggingEnabled()) {
            mLogger.fine(() -> "getCount query: \n" + aQuery);
            mLogger.fine(() -> "Parameters: " + aParameters);
        }
        try (PreparedStatement sStmt = mConn.prepareStatement(aQuery)) {
            bindParameters(sStmt, aParameters);
            return executeCountQuery(sStmt);
        } catch (SQLException sEx) {
            throw ExceptionTranslator.translateSqlException(sEx, "getCount");
        }
    }

    /**
     * 캐시된 PreparedStatement로 COUNT 수행
     */
    private long getCountWithCachedStatement(String aQuery) {
        if (TelvirelLog.isLoggingEnabled()) {
            mLogger.fine(() -> "getCount query: \n" + aQuery);
        }
        try {
            mStmtForTotalCount = prepareStatementWithCaching(mStmtForTotalCount, aQuery);
            return executeCountQuery(mStmtForTotalCount);
        } catch (SQLException sEx) {
            throw ExceptionTranslator.translateSqlException(sEx, "getCount");
        }
    }
    
    /**
     * Prepared Statement를 재사용하기 위한 helper 
     */
    private long getCount(String aQuery, List<Object> aParameters) {
        // 파라미터가 있는 경우: countDocuments(filter) - 항상 새로운 Statement 사용
        if (aParameters != null) {
            // A filtered count, even one that binds nothing, prepares and closes a fresh
            // statement on each call. Only countDocuments() passes null and uses the cached count
            // statement slot, so that slot always gets the same SQL.
            return getCountWithNewStatement(aQuery, aParameters);
        } else {
            // 파라미터가 없는 경우: countDocuments() - 전체 카운트, Statement 재사용 가능
            return getCountWithCachedStatement(aQuery);
        }
    }
    
    /**
     * Prepared Statement를 재사용하기 위한 helper
     */
    private long getCount(String aQuery) {
        return getCount(aQuery, null);
    }

    private long getCountWithCond(String aQuery, List<Object> aParameters) {
        return getCount(aQuery, aParameters);
    }

    /**
     * PreparedStatement를 캐싱하거나 새로 생성하는 통합 메서드
     * @param currentStmt 현재 캐시된 PreparedStatement (null일 수 있음)
     * @param query SQL 쿼리
     * @return 재사용 가능한 PreparedStatement
     */
    private PreparedStatement prepareStatementWithCaching(PreparedStatement currentStmt, String query) 
            throws SQLException {
        // The query text is used only when the slot is empty. A cached statement is returned as
        // is, with the parameters and any unsent batch from its previous use cleared, so each
        // statement field must always be given the same SQL.
        if (mConn.isClosed()) {
            throw new TelvirelConnectionException(ErrorMessages.CONNECTION_CLOSED);
        }
        
        if (currentStmt == null) {
            return mConn.prepareStatement(query);
        } else {
            currentStmt.clearParameters();
            currentStmt.clearBatch();
            return currentStmt;
        }
    }

    /**
     * Prepared Statement 파라미터 바인딩
     * @param stmt PreparedStatement
     * @param parameters 파라미터 리스트
     */
    private void bindParameters(PreparedStatement stmt, List<Object> parameters) throws SQLException {
        bindParameters(stmt, parameters, 1);
    }
    
    /**
     * Prepared Statement 파라미터 바인딩 (시작 인덱스 지정 가능)
     * @param stmt PreparedStatement
     * @param parameters 파라미터 리스트
     * @param startIndex 파라미터 시작 인덱스
     */
    private void bindParameters(PreparedStatement stmt, List<Object> parameters, int startIndex) throws SQLException {
        if (parameters == null) {
            return;
        }
        
        for (int i = 0; i < parameters.size(); i++) {
            // JDBC indexes start at 1, and startIndex lets filter parameters follow the ones
            // already bound. A null list binds nothing.
            stmt.setObject(startIndex + i, parameters.get(i));
        }
    }


    
    private DocResult createDocResult(List<Object> parameters) {
        ResultSet sRs = null;
        PreparedStatement sStmt = null;
        
        try {
            sStmt = mConn.prepareStatement(mFindQuery);
            // Parameters가 있다면 바인딩
            bindParameters(sStmt, parameters);
            sRs = sStmt.executeQuery();
            DocResult sResult = new DocResultImpl(sRs, sStmt, this);
            // DocResultImpl now holds the result set and statement and closes them. If anything
            // before this fails, both are closed here before the exception is translated.
            sRs = null; // ownership transferred to DocResultImpl
            return sResult;
        } catch (SQLException sEx) {
            closeQuietly(sRs);
            closeQuietly(sStmt);
            throw ExceptionTranslator.translateSqlException(sEx, "createDocResult");
        }
    }
    
    private void closeQuietly(AutoCloseable resource) {
        if (resource != null) {
            try {
                resource.close();
            } catch (Exception sEx) {
                if (TelvirelLog.isLoggingEnabled()) {
                    mLogger.warning(() -> "Failed to close resource: " + sEx.getMessage());
                }
            }
        }
    }
    
    /**
     * orderBy 쿼리를 find 쿼리에 적용
     */
    private void generateOrderByQuery() {
        if (mOrderBy != null) {
            mFindQuery += (" " + mOrderBy);
        }
    }

    /**
     * LIMIT, OFFSET을 find 쿼리에 적용
     */
    private void generatePagingQuery() {
        // A skip without a limit still gets a LIMIT clause, and the largest int stands for "no
        // limit". skip(20) alone yields " LIMIT 2147483647 OFFSET 21".
        if (mOffset > 0 && mLimit <= 0) {
            // LIMIT 없이 OFFSET만 있는 경우, 충분히 큰 값(INT_MAX) 사용
            mFindQuery += " LIMIT " + Integer.MAX_VALUE;
        } else if (mLimit > 0) {
            mFindQuery += (" LIMIT " + mLimit);
        }

        if (mOffset > 0) {
            // The OFFSET written is one more than the skip count. skip(10).limit(5) appends "
            // LIMIT 5 OFFSET 11", and skip(0) appends no OFFSET at all.
            mFindQuery += (" OFFSET " + (mOffset + 1));
        }
    }

    /**
     * 키로만 검색하는 find 쿼리를 실행
     */
    private DocResult findInternalWithKey(Object aKey) {
        String sQuery = makeFindQuery(aKey);
        
        ResultSet sRs;
        try {
            if (TelvirelLog.isLoggingEnabled()) {
                mLogger.fine(() -> "findInternalWithKey query: \n" + sQuery);
                mLogger.fine(() -> "Parameters: " + aKey);
            }
            mStmtForKeyFind = prepareStatementWithCaching(mStmtForKeyFind, sQuery);
            mStmtForKeyFind.setObject(1, aKey);
            sRs = mStmtForKeyFind.executeQuery();
        } catch (SQLException sEx) {
            throw ExceptionTranslator.translateSqlException(sEx, "findInternalWithKey");
        }
        // No statement is handed over, so closing the result leaves the cached key lookup
        // statement open for reuse.
        return new DocResultImpl(sRs, null, this);
    }

    /**
     * Insert하고자 하는 Json 문자열의 크기가 임계치를 넘는지 체크
     */
    private boolean checkJsonStrSize(String aDoc) {
        try {
            // The threshold is measured in bytes of the database character set, not in chars. For
            // example, 12000 Hangul characters encoded as UTF-8 take 36000 bytes and so exceed
            // 32000. An unknown character set name is rethrown through ExceptionTranslator.
            int sByteSize =  aDoc.getBytes(mDb.getCharacterSetName()).length;            
            // 임계치를 넘으면 true를, 넘지 않으면 false를 리턴
            if (sByteSize > MAX_JSON_VARCHAR_LENGTH) {
                return true;
            } else {
                return false;
            }
        } catch (UnsupportedEncodingException sEx) {
            throw ExceptionTranslator.translateException(sEx, "character encoding validation");
        }
    }

    /**
     * insertMany를 위한 JDBC batch insert 실행
     */
    private List<InsertResult> insertManyBatch(List<TelvirelDocument> aDocs) throws SQLException {
        String sQuery = "INSERT INTO " + mTableName + " VALUES(?, SYSDATE, ?, SYSDATE, ?, ?)";
        
        List<InsertResult> sResults = new ArrayList<>();
        
        if (TelvirelLog.isLoggingEnabled()) {
            mLogger.fine(() -> "Executing batch insert for " + aDocs.size() + " documents.");
            mLogger.fine(() -> "Batch Insert SQL: \n" + sQuery);
        }
        
        int sPendingCount = 0;
        mStmtForInsert = prepareStatementWithCaching(mStmtForInsert, sQuery);
        
        // If any one document crosses the byte threshold, every document in the list is bound as a
        // stream. In a VARCHAR collection, one oversize document rejects the whole list before
        // anything is added to the batch. Each document is serialized here and again in the loop
        // below.
        boolean sUseStreamForAll = isStreamingRequiredForBatch(aDocs);
        if (sUseStreamForAll && mColMetaInfo.jsonColumnType() == JsonColumnType.VARCHAR) {
            throw new TelvirelCollectionException(ErrorMessages.JSON_SIZE_EXCEEDS_VARCHAR);
        }

        for (TelvirelDocument sDoc : aDocs) {
            String sJsonStr = sDoc.toJson();
            Object sKeyObj = getKeyValue(sDoc);
            
            mStmtForInsert.setObject(1, sKeyObj);
            mStmtForInsert.setString(2, mCurrentUserId);
            mStmtForInsert.setString(3, mCurrentUserId);

            if (sUseStreamForAll) {
                mStmtForInsert.setCharacterStream(4, new StringReader(sJsonStr), sJsonStr.length());
            } else {
                mStmtForInsert.setString(4, sJsonStr);
            }
            
            mStmtForInsert.addBatch();
            
            // Create InsertResult for each document
            sResults.add(new InsertResultImpl(sKeyObj, mColMetaInfo.keyType(), 1L));
            
            sPendingCount++;
            
            if (TelvirelLog.isLoggingEnabled() && mLogger.isLoggable(Level.FINEST)) {
                mLogger.finest(() -> "Added document to batch: " + sDoc);
            }
            
            // Batch size에 도달하면 실행
            if (sPendingCount >= getBatchSize()) {
                mStmtForInsert.executeBatch();
                if (TelvirelLog.isLoggingEnabled()) {
                    mLogger.fine(() -> "Executed batch of " + getBatchSize() + " documents.");
                }
                sPendingCount = 0;
            }
        }
        
        // 남은 배치 처리
        if (sPendingCount > 0) {
            mStmtForInsert.executeBatch();
            if (TelvirelLog.isLoggingEnabled()) {
                int sFinalCount = sPendingCount;
                mLogger.fine(() -> "Executed final batch of " + sFinalCount + " documents.");
            }
        }
        
        if (TelvirelLog.isLoggingEnabled()) {
            mLogger.fine(() -> "Batch insert completed. Total " + sResults.size() + " documents processed.");
        }
        
        return sResults;
    }
    
    /**
     * 대량 삽입 시 스트림 필요성 판단
     */
    private boolean isStreamingRequiredForBatch(List<TelvirelDocument> aDocs) {
        // 하나라도 임계치를 넘으면 전체를 스트림으로 처리
        return aDocs.stream()
                .anyMatch(aDoc -> checkJsonStrSize(aDoc.toJson()));
    }

    /**
     * 삽입하고자 하는 TelvirelDocument 객체의 키 값을 가져온다. 
     */
    private Object getKeyValue(TelvirelDocument aDoc) {
        KeyGenerationType sKeyGenerationType = mColMetaInfo.keyGenerationType();
        
        switch (sKeyGenerationType) {
            case UUID -> {
                // In UUID mode any key the caller set is overwritten. The caller's document is
                // changed in place, so it carries the generated key afterwards.
                String sUuid = generateUuid();
                aDoc.setKeyFieldName(mColMetaInfo.keyColumnName());
                aDoc.setKeyType(mColMetaInfo.keyType());
                aDoc.setKeyValue(sUuid);
                return sUuid;
            }
            case CLIENT -> {
                Object sKey = aDoc.getKeyValue();
                // CLIENT mode never makes up a key, so a missing key fails before this document's
                // parameters are bound.
                if (sKey == null) {
                    throw new ClientKeyRequiredException(mColMetaInfo.keyColumnName());
                }
                return sKey;
            }
            default -> throw new TelvirelCollectionException(String.format(ErrorMessages.UNSUPPORTED_KEY_GENERATION_TYPE_DETAIL, sKeyGenerationType));
        }
    }

    /**
     * The key update SQL is the same for every call on this collection, so its statement is cached
     * and reused.
     */
    private int executeReplaceWithKey(TelvirelDocument aDoc, Object aKey) throws SQLException {
        String sUpdateQuery = makeUpdateQueryByKey();

        mStmtForKeyUpdate = prepareStatementWithCaching(mStmtForKeyUpdate, sUpdateQuery);
        bindUpdateParameters(mStmtForKeyUpdate, aDoc, aKey, null);
        
        int sAffectedRows = mStmtForKeyUpdate.executeUpdate();
        if (TelvirelLog.isLoggingEnabled()) {
            mLogger.fine(() -> "ReplaceOne (by key) completed. Affected rows: " + sAffectedRows);
        }
        return sAffectedRows;
    }

    private int executeReplaceWithCond(TelvirelDocument aDoc, MongoQueryTranslator.SqlResult aSqlResult) throws SQLException {
        // 조건에 해당하는 첫 번째 문서의 키를 먼저 찾음
        Object sTargetKey = findKeyByCondition(aSqlResult);

        if (sTargetKey == null) {
            return 0;
        }
        
        // 찾은 키를 사용하여 문서 교체
        int sAffectedRows = executeReplaceWithKey(aDoc, sTargetKey);
        if (TelvirelLog.isLoggingEnabled()) {
            mLogger.fine(() -> "ReplaceOne (by filter) completed. Affected rows: " + sAffectedRows);
        }
        return sAffectedRows;
    }

    /**
     * 업데이트 쿼리의 파라미터를 순서에 맞게 바인딩
     * @param stmt PreparedStatement
     * @param aDoc 업데이트할 문서
     * @param aKey 키 값 (키 기반 업데이트인 경우): UPDATE WHERE keyColumn = ?
     * @param aSqlResult 필터 조건의 SQL과 파라미터 (필터 기반 업데이트인 경우)
     * @throws SQLException
     */
    private void bindUpdateParameters(PreparedStatement stmt, TelvirelDocument aDoc, Object aKey, MongoQueryTranslator.SqlResult aSqlResult) throws SQLException {
        // 업데이트 쿼리 실행 로그
        if (TelvirelLog.isLoggingEnabled()) {
            mLogger.fine(() -> "Executing update query: \n" + stmt);
            if (aKey != null) {
                mLogger.fine(() -> "Key Parameter: " + aKey);
            }
            if (aSqlResult != null && !aSqlResult.parameters().isEmpty()) {
                mLogger.fine(() -> "Filter Parameters: " + aSqlResult.parameters());
            }
        }
        
        // Parameter indexes follow UPDATE_QUERY. Index 1 is the user, 2 is the JSON document, 3 is
        // the key when one is given, and filter parameters start after that.
        int sParamIndex = 1;
        stmt.setString(sParamIndex++, mCurrentUserId);
        String sJsonText = aDoc.toJson();
        boolean sNeedsStream = checkJsonStrSize(sJsonText);
        
        if (sNeedsStream) {
            stmt.setCharacterStream(sParamIndex++, new StringReader(sJsonText), sJsonText.length());
        } else {
            stmt.setString(sParamIndex++, sJsonText);
        }
        
        if (aKey != null) {
            stmt.setObject(sParamIndex++, aKey);
        }
        
        if (aSqlResult != null) {
            bindParameters(stmt, aSqlResult.parameters(), sParamIndex);
        }
    }

    private String makeUpdateQueryByKey() {
        return "UPDATE " + mTableName + UPDATE_QUERY + mColMetaInfo.keyColumnName() + " = ?";
    }

    private String makeUpdateQueryByCondition(String aFilter) {
        return "UPDATE " + mTableName + UPDATE_QUERY + aFilter;
    }

    /**
     * 조건에 맞는 문서의 키를 찾는 공통 메서드
     */
    private Object findKeyByCondition(MongoQueryTranslator.SqlResult aSqlResult) throws SQLException {
        // LIMIT 1 keeps a single key even when the filter matches many rows.
        String sQuery = "SELECT " + mColMetaInfo.keyColumnName() 
                     + " FROM " + mTableName 
                     + " WHERE " + aSqlResult.sql() 
                     + " LIMIT 1";
        
        if (TelvirelLog.isLoggingEnabled()) {
            mLogger.fine(() -> "Executing key lookup query: \n" + sQuery);
            if (aSqlResult.parameters() != null && !aSqlResult.parameters().isEmpty()) {
                mLogger.fine(() -> "Filter Parameters: " + aSqlResult.parameters());
            }
        }
        
        try (PreparedStatement sStmt = mConn.prepareStatement(sQuery)) {
            bindParameters(sStmt, aSqlResult.parameters());
            
            try (ResultSet sResultSet = sStmt.executeQuery()) {
                if (sResultSet.next()) {
                    return sResultSet.getObject(1);
                }
                return null;
            }
        }
    }

    /**
     * This is shared by deleteOneByCond and deleteMany. A new statement is prepared and closed per
     * call because the SQL changes with the filter.
     */
    private int executeDeleteByCond(String aQuery, List<Object> aParameters) throws SQLException {
        if (TelvirelLog.isLoggingEnabled()) {
            mLogger.fine(() -> "deleteInternal query: \n" + aQuery);
            if (aParameters != null && !aParameters.isEmpty()) {
                mLogger.fine(() -> "Parameters: " + aParameters);
            }
        }

        try (PreparedStatement sStmt = mConn.prepareStatement(aQuery)) {
            bindParameters(sStmt, aParameters);
            int sAffectedRows = sStmt.executeUpdate();
            if (TelvirelLog.isLoggingEnabled()) {
                mLogger.fine(() -> "DeleteByCond completed. Affected rows: " + sAffectedRows);
            }
            return sAffectedRows;
        }
    }

    private int executeDeleteOne(Object aKey) throws SQLException {
        // The key delete SQL is fixed per collection, so its statement is cached like the key
        // update.
        String sDeleteQuery = "DELETE " + mTableName + " WHERE " + mColMetaInfo.keyColumnName() + " = ?";

        mStmtForKeyDelete = prepareStatementWithCaching(mStmtForKeyDelete, sDeleteQuery);
        mStmtForKeyDelete.setObject(1, aKey);

        if (TelvirelLog.isLoggingEnabled()) {
            mLogger.fine(() -> "executeDeleteOne query: \n" + sDeleteQuery);
        }

        int sAffectedRows = mStmtForKeyDelete.executeUpdate();
        if (TelvirelLog.isLoggingEnabled()) {
            mLogger.fine(() -> "DeleteOne (by key) completed. Affected rows: " + sAffectedRows);
        }
        return sAffectedRows;
    }

    private String makeFindQuery(Object aKey) {
        StringBuilder sSb = new StringBuilder();
    
        sSb.append("SELECT ")
           .append(mColMetaInfo.keyColumnName())
           .append(", DOCUMENT, CREATED, CREATED_BY, LAST_MODIFIED, LAST_MODIFIED_BY")
           .append(" FROM ")
           .append(mTableName);

        // A null key leaves out the WHERE clause so the find methods can append their own
        // condition. A key adds a single placeholder. The selected columns are key, DOCUMENT,
        // CREATED, CREATED_BY, LAST_MODIFIED, LAST_MODIFIED_BY.
        if (aKey != null) {
            sSb.append(" WHERE ")
               .append(mColMetaInfo.keyColumnName())
               .append("=?");
        }
        
        return sSb.toString();
    }
    
    private String generateUuid() {
        // Gives 32 upper-case hexadecimal characters, which is a random UUID with its hyphens
        // removed.
        return UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }
    
     /**
     * Telvirel 문서 저장 과정에서 필요한 트랜젝션 커밋 처리
     */
    private void endTrans() {
        // A commit happens here only when neither a Spring transaction nor a manual API
        // transaction is active. Otherwise the owner of that transaction commits.
        if (SpringTransactionUtils.isSpringTransactionActive()) {
            if (TelvirelLog.isLoggingEnabled()) {
                mLogger.fine(() -> "Spring transaction is active. Commit will be managed by Spring.");
            }
        } else if (mDb.isTransactionActive()) {
            if (TelvirelLog.isLoggingEnabled()) {
                mLogger.fine(() -> "Manual API transaction is active. Commit is deferred.");
            }
        } else {
            mDb.endTransaction();
        }
    }
    
    /**
     * Telvirel 문서 저장 과정에서 필요한 트랜젝션 abort 처리
     */
    private void abortTrans() {
        // This mirrors endTrans: a rollback happens here only outside Spring and manual API
        // transactions.
        if (SpringTransactionUtils.isSpringTransactionActive()) {
            if (TelvirelLog.isLoggingEnabled()) {
                mLogger.fine(() -> "Spring transaction is active. Rollback will be managed by Spring.");
            }
        } else if (mDb.isTransactionActive()) {
            if (TelvirelLog.isLoggingEnabled()) {
                mLogger.fine(() -> "Manual API transaction is active. Rollback is deferred.");
            }
        } else {
            mDb.abortTransaction();
        }
    }

    private static void validateKeyType(Object aKey, String aOperationName) {
        // Keys must be non-null Strings or Numbers. Other types fail with the operation name in
        // the message.
        if (aKey == null) {
            throw new TelvirelCollectionException(ErrorMessages.KEY_CANNOT_BE_NULL);
        }
        if (!(aKey instanceof String) && !(aKey instanceof Number)) {
            throw new TelvirelCollectionException(
                String.format(ErrorMessages.INVALID_KEY_TYPE_FOR_OPERATION, aOperationName, aKey.getClass().getName())
            );
        }
    }
}
