CREATE PROCEDURE readaggregatedresults()
BEGIN
	SET SESSION group_concat_max_len = 1000000;
	SELECT GROUP_CONCAT(CONCAT('AVG(`', REPLACE(COLUMN_NAME, '`', '``'), '`) AS `', REPLACE(COLUMN_NAME, '`', '``'), '`') ORDER BY ORDINAL_POSITION)
		INTO @averages FROM information_schema.COLUMNS
		WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = 'RESULT_TABLE' AND COLUMN_NAME NOT IN ('ID', 'Parameters')
		AND DATA_TYPE IN ('tinyint', 'smallint', 'mediumint', 'int', 'bigint', 'decimal', 'float', 'double');
	SELECT GROUP_CONCAT(DISTINCT CONCAT('MAX(IF(`Name` = ', QUOTE(`Name`), ', `Value`, NULL)) AS `', REPLACE(`Name`, '`', '``'), '`') ORDER BY `Name`)
		INTO @columns FROM `PARAMETER_TABLE`;
	SET @query = CONCAT('SELECT * FROM (SELECT `Parameters`', IFNULL(CONCAT(', ', @columns), ''),
		' FROM `PARAMETER_TABLE` GROUP BY `Parameters`) AS parameterization JOIN (SELECT `Parameters`', IFNULL(CONCAT(', ', @averages), ''),
		' FROM `RESULT_TABLE` GROUP BY `Parameters`) AS averages USING (`Parameters`) ORDER BY `Parameters`');
	PREPARE statement FROM @query;
	EXECUTE statement;
	DEALLOCATE PREPARE statement;
END
