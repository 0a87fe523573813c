/*
 * Configuration of BatchRunner, MysqlBatchRunner and RecommendDataRunner, read from the working
 * directory. work is the collector's path0, ending in a separator.
 */
{
	"work": "/data/appuser/",
	"ip_limit": 200,
	"applications": [
		{
			"code": "APP",
			"url": "jdbc:mysql://localhost:3306/appcounter",
			"user": "appcounter",
			"password": "appcounter",
			"countType": "CNT",
			"tableName": "phl_counter"
		},
		{
			"code": "ORA",
			"url": "jdbc:oracle:thin:@localhost:1521:XE",
			"user": "appcounter",
			"password": "appcounter",
			"countType": "CNT",
			"tableName": "app_counter"
		}
	]
}
