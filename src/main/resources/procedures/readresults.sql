CREATE PROCEDURE readresults()
BEGIN
	SET SESSION group_concat_max_len = 1000000;
	SELECT GROUP_CONCAT(DISTINCT CONCAT('MAX(IF(`Name` = ', QUOTE(`Name`), ', `Value`, NULL)) AS `', REPLACE(`Name`, '`', '``'), '`') ORDER BY `Name`)
		INTO @columns FROM `PARAMETER_TABLE`;
	SET @query = CONCAT('SELECT * FROM `RESULT_TABLE` JOIN (SELECT `Parameters`', IFNULL(CONCAT(', ', @columns), ''),
		' FROM `PARAMETER_TABLE` GROUP BY `Parameters`) AS parameterization USING (`Parameters`) ORDER BY `ID`');
	PREPARE statement FROM @query;
	EXECUTE statement;
	DEALLOCATE PREPARE statement;
END
