CREATE PROCEDURE readaggregatedresult(IN parameterization INT)
BEGIN
	SET SESSION group_concat_max_len = 1000000;
	SELECT GROUP_CONCAT(CONCAT('AVG(`', REPLACE(COLUMN_NAME, '`', '``'), '`) AS `', REPLACE(COLUMN_NAME, '`', '``'), '`') ORDER BY ORDINAL_POSITION)
		INTO @averages FROM information_schema.COLUMNS
		WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = 'RESULT_TABLE' AND COLUMN_NAME NOT IN ('ID', 'Parameters')
		AND DATA_TYPE IN ('tinyint', 'smallint', 'mediumint', 'int', 'bigint', 'decimal', 'float', 'double');
	SET @query = CONCAT('SELECT `Parameters`', IFNULL(CONCAT(', ', @averages), ''),
		' FROM `RESULT_TABLE` WHERE `Parameters` = ? GROUP BY `Parameters`');
	SET @parameterization = parameterization;
	PREPARE statement FROM @query;
	EXECUTE statement USING @parameterization;
	DEALLOCATE PREPARE statement;
END
