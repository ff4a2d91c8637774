CREATE TABLE IF NOT EXISTS bdi_tbl_34 (
	bdi_attrib_560 INT PRIMARY KEY,
	bdi_attrib_562 JSON,
	bdi_attrib_568 DATETIME,
	bdi_attrib_569 INT,
	bdi_attrib_572 TEXT
);

CREATE TABLE IF NOT EXISTS bdi_tbl_1071 (
	bdi_attrib_8000 INT PRIMARY KEY,
	bdi_attrib_1100 INT
);

CREATE TABLE IF NOT EXISTS bdi_tbl_1161 (
	bdi_attrib_8000 INT PRIMARY KEY,
	bdi_attrib_8005 INT,
	bdi_attrib_8006 TEXT,
	bdi_attrib_8007 VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS bdi_tbl_1043 (
	bdi_attrib_8000 INT PRIMARY KEY,
	bdi_attrib_883 INT,
	bdi_attrib_875 BIGINT,
	bdi_attrib_895 BIGINT
);

CREATE TABLE IF NOT EXISTS bdi_tbl_1420 (
	bdi_attrib_1803 INT,
	bdi_attrib_1801 VARCHAR(100),
	bdi_attrib_1802 VARCHAR(100)
);
