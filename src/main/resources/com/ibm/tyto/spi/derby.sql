-- The store's tables on Derby. Ids come from the one-row seq_* tables (DerbyAdapter);
-- w_version ids are set by VersionDao and count per partition.
CREATE TABLE w_namespace (id INTEGER NOT NULL PRIMARY KEY, namespace VARCHAR(2048) NOT NULL);
CREATE INDEX w_namespace_ns ON w_namespace (namespace);
CREATE TABLE w_uri (id INTEGER NOT NULL PRIMARY KEY, namespace_id INTEGER, uri VARCHAR(4096) NOT NULL,
  hash VARCHAR(40) NOT NULL);
CREATE INDEX w_uri_hash ON w_uri (hash);
CREATE INDEX w_uri_uri ON w_uri (uri);
CREATE TABLE w_string (id INTEGER NOT NULL PRIMARY KEY, small VARCHAR(32672), hash VARCHAR(40) NOT NULL);
CREATE INDEX w_string_hash ON w_string (hash);
CREATE TABLE w_plain (id INTEGER NOT NULL PRIMARY KEY, small VARCHAR(32672), lang VARCHAR(64),
  hash VARCHAR(40) NOT NULL);
CREATE INDEX w_plain_hash ON w_plain (hash);
CREATE TABLE w_typed (id INTEGER NOT NULL PRIMARY KEY, small VARCHAR(32672), datatype VARCHAR(2048),
  hash VARCHAR(40) NOT NULL);
CREATE INDEX w_typed_hash ON w_typed (hash);
CREATE TABLE w_statement (id INTEGER NOT NULL PRIMARY KEY, version_from INTEGER NOT NULL,
  version_to INTEGER NOT NULL, subj_id INTEGER NOT NULL, pred_id INTEGER NOT NULL, obj_id INTEGER NOT NULL,
  obj_typ_cd INTEGER NOT NULL, partition_id INTEGER NOT NULL);
CREATE INDEX w_statement_subj ON w_statement (partition_id, subj_id);
CREATE INDEX w_statement_obj ON w_statement (partition_id, obj_id);
CREATE TABLE w_version (id INTEGER NOT NULL, partition_id INTEGER NOT NULL, username VARCHAR(255),
  change_time TIMESTAMP, cl_gid VARCHAR(255), cl_lid VARCHAR(255), schema_ns_id INTEGER,
  schema_rev INTEGER NOT NULL, PRIMARY KEY (partition_id, id));
CREATE TABLE w_counter (counter_name VARCHAR(255) NOT NULL PRIMARY KEY, next_id INTEGER NOT NULL);
CREATE TABLE seq_w_namespace_id (id INTEGER NOT NULL);
INSERT INTO seq_w_namespace_id VALUES (1);
CREATE TABLE seq_w_uri_id (id INTEGER NOT NULL);
INSERT INTO seq_w_uri_id VALUES (1);
CREATE TABLE seq_w_string_id (id INTEGER NOT NULL);
INSERT INTO seq_w_string_id VALUES (1);
CREATE TABLE seq_w_plain_id (id INTEGER NOT NULL);
INSERT INTO seq_w_plain_id VALUES (1);
CREATE TABLE seq_w_typed_id (id INTEGER NOT NULL);
INSERT INTO seq_w_typed_id VALUES (1);
CREATE TABLE seq_w_statement_id (id INTEGER NOT NULL);
INSERT INTO seq_w_statement_id VALUES (1)
