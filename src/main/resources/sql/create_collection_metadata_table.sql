-- Metadata of the document collections: one row per user_id and collection_name.
-- Shared collections are kept under user_id 'SHARED' with is_shared 'Y'.
CREATE TABLE collection_metadata (
    user_id         VARCHAR(128)  NOT NULL,
    collection_name VARCHAR(128)  NOT NULL,
    created_on      DATE          NOT NULL,
    creation_mode   VARCHAR(10)   NOT NULL,
    metadata_json   VARCHAR(4000) NOT NULL,
    owner_id        VARCHAR(128),
    is_shared       CHAR(1)       DEFAULT 'N' NOT NULL,
    PRIMARY KEY (user_id, collection_name)
);

CREATE INDEX idx_collection_created ON collection_metadata (created_on);
