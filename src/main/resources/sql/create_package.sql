-- Package dbms_kada: reads and writes collection_metadata for KadaCollectionMetadataRepository.
-- The listing routines open a cursor whose rows (collection_name, metadata_json, owner_id) are
-- returned to the caller.
CREATE OR REPLACE PACKAGE dbms_kada
AS
    PROCEDURE insert_metadata(p_user_id IN VARCHAR(128), p_collection_name IN VARCHAR(128),
                              p_created_on IN DATE, p_creation_mode IN VARCHAR(10),
                              p_metadata_json IN VARCHAR(4000), p_owner_id IN VARCHAR(128),
                              p_is_shared IN CHAR(1));
    FUNCTION select_metadata(p_user_id IN VARCHAR(128), p_collection_name IN VARCHAR(128),
                             p_created_on OUT DATE, p_creation_mode OUT VARCHAR(10),
                             p_metadata_json OUT VARCHAR(4000), p_owner_id OUT VARCHAR(128))
        RETURN INTEGER;
    PROCEDURE select_all_metadata(p_user_id IN VARCHAR(128));
    PROCEDURE select_all_metadata_for_admin;
    PROCEDURE delete_metadata(p_user_id IN VARCHAR(128), p_collection_name IN VARCHAR(128));
    FUNCTION select_shared_metadata(p_collection_name IN VARCHAR(128),
                                    p_created_on OUT DATE, p_creation_mode OUT VARCHAR(10),
                                    p_metadata_json OUT VARCHAR(4000), p_owner_id OUT VARCHAR(128))
        RETURN INTEGER;
    PROCEDURE select_all_shared_metadata;
    PROCEDURE select_all_metadata_with_shared(p_user_id IN VARCHAR(128));
END;
/

CREATE OR REPLACE PACKAGE BODY dbms_kada
AS
    PROCEDURE insert_metadata(p_user_id IN VARCHAR(128), p_collection_name IN VARCHAR(128),
                              p_created_on IN DATE, p_creation_mode IN VARCHAR(10),
                              p_metadata_json IN VARCHAR(4000), p_owner_id IN VARCHAR(128),
                              p_is_shared IN CHAR(1))
    AS
    BEGIN
        INSERT INTO collection_metadata (user_id, collection_name, created_on, creation_mode,
                                         metadata_json, owner_id, is_shared)
        VALUES (p_user_id, p_collection_name, p_created_on, p_creation_mode,
                p_metadata_json, p_owner_id, p_is_shared);
    END;

    -- Gives 1 and the row's values, or 0 when the user has no such collection.
    FUNCTION select_metadata(p_user_id IN VARCHAR(128), p_collection_name IN VARCHAR(128),
                             p_created_on OUT DATE, p_creation_mode OUT VARCHAR(10),
                             p_metadata_json OUT VARCHAR(4000), p_owner_id OUT VARCHAR(128))
        RETURN INTEGER
    AS
    BEGIN
        SELECT created_on, creation_mode, metadata_json, owner_id
          INTO p_created_on, p_creation_mode, p_metadata_json, p_owner_id
          FROM collection_metadata
         WHERE user_id = p_user_id
           AND collection_name = p_collection_name;
        RETURN 1;
    EXCEPTION
        WHEN NO_DATA_FOUND THEN
            RETURN 0;
    END;

    -- The user's own collections.
    PROCEDURE select_all_metadata(p_user_id IN VARCHAR(128))
    AS
        v_cursor dbms_kada_types.kada_cursor;
    BEGIN
        OPEN v_cursor FOR
            SELECT collection_name, metadata_json, owner_id
              FROM collection_metadata
             WHERE user_id = p_user_id
             ORDER BY collection_name;
    END;

    -- Every collection of every user, shared ones included.
    PROCEDURE select_all_metadata_for_admin
    AS
        v_cursor dbms_kada_types.kada_cursor;
    BEGIN
        OPEN v_cursor FOR
            SELECT collection_name, metadata_json, owner_id
              FROM collection_metadata
             ORDER BY user_id, collection_name;
    END;

    PROCEDURE delete_metadata(p_user_id IN VARCHAR(128), p_collection_name IN VARCHAR(128))
    AS
    BEGIN
        DELETE FROM collection_metadata
         WHERE user_id = p_user_id
           AND collection_name = p_collection_name;
    END;

    -- Gives 1 and the row's values, or 0 when there is no shared collection of that name.
    FUNCTION select_shared_metadata(p_collection_name IN VARCHAR(128),
                                    p_created_on OUT DATE, p_creation_mode OUT VARCHAR(10),
                                    p_metadata_json OUT VARCHAR(4000), p_owner_id OUT VARCHAR(128))
        RETURN INTEGER
    AS
    BEGIN
        SELECT created_on, creation_mode, metadata_json, owner_id
          INTO p_created_on, p_creation_mode, p_metadata_json, p_owner_id
          FROM collection_metadata
         WHERE user_id = 'SHARED'
           AND collection_name = p_collection_name
           AND is_shared = 'Y';
        RETURN 1;
    EXCEPTION
        WHEN NO_DATA_FOUND THEN
            RETURN 0;
    END;

    PROCEDURE select_all_shared_metadata
    AS
        v_cursor dbms_kada_types.kada_cursor;
    BEGIN
        OPEN v_cursor FOR
            SELECT collection_name, metadata_json, owner_id
              FROM collection_metadata
             WHERE is_shared = 'Y'
             ORDER BY collection_name;
    END;

    -- The user's own collections and the shared ones.
    PROCEDURE select_all_metadata_with_shared(p_user_id IN VARCHAR(128))
    AS
        v_cursor dbms_kada_types.kada_cursor;
    BEGIN
        OPEN v_cursor FOR
            SELECT collection_name, metadata_json, owner_id
              FROM collection_metadata
             WHERE user_id = p_user_id
                OR is_shared = 'Y'
             ORDER BY collection_name;
    END;
END;
/
