-- The store's tables on MySQL and MariaDB. Ids are AUTO_INCREMENT, but w_version ids, which
-- VersionDao sets and which count per partition. Text compares case-sensitively (utf8mb4_bin).
CREATE TABLE w_namespace (id INTEGER NOT NULL AUTO_INCREMENT PRIMARY KEY, namespace VARCHAR(2048) NOT NULL,
  INDEX w_namespace_ns (namespace(255))) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;
CREATE TABLE w_uri (id INTEGER NOT NULL AUTO_INCREMENT PRIMARY KEY, namespace_id INTEGER,
  uri VARCHAR(4096) NOT NULL, hash VARCHAR(40) NOT NULL, INDEX w_uri_hash (hash), INDEX w_uri_uri (uri(255)))
  DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;
CREATE TABLE w_string (id INTEGER NOT NULL AUTO_INCREMENT PRIMARY KEY, small MEDIUMTEXT,
  hash VARCHAR(40) NOT NULL, INDEX w_string_hash (hash)) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;
CREATE TABLE w_plain (id INTEGER NOT NULL AUTO_INCREMENT PRIMARY KEY, small MEDIUMTEXT, lang VARCHAR(64),
  hash VARCHAR(40) NOT NULL, INDEX w_plain_hash (hash)) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;
CREATE TABLE w_typed (id INTEGER NOT NULL AUTO_INCREMENT PRIMARY KEY, small MEDIUMTEXT,
  datatype VARCHAR(2048), hash VARCHAR(40) NOT NULL, INDEX w_typed_hash (hash))
  DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;
CREATE TABLE w_statement (id INTEGER NOT NULL AUTO_INCREMENT PRIMARY KEY, version_from INTEGER NOT NULL,
  version_to INTEGER NOT NULL, subj_id INTEGER NOT NULL, pred_id INTEGER NOT NULL, obj_id INTEGER NOT NULL,
  obj_typ_cd INTEGER NOT NULL, partition_id INTEGER NOT NULL, INDEX w_statement_subj (partition_id, subj_id),
  INDEX w_statement_obj (partition_id, obj_id));
CREATE TABLE w_version (id INTEGER NOT NULL, partition_id INTEGER NOT NULL, username VARCHAR(255),
  change_time TIMESTAMP NULL, cl_gid VARCHAR(255), cl_lid VARCHAR(255), schema_ns_id INTEGER,
  schema_rev INTEGER NOT NULL, PRIMARY KEY (partition_id, id)) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;
CREATE TABLE w_counter (counter_name VARCHAR(255) NOT NULL PRIMARY KEY, next_id INTEGER NOT NULL)
  DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin
