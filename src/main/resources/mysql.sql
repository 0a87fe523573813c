CREATE TABLE IF NOT EXISTS phl_counter (
	counter_id BIGINT NOT NULL PRIMARY KEY,
	group_id BIGINT NOT NULL UNIQUE,
	ip BIGINT NOT NULL DEFAULT 0,
	pv BIGINT NOT NULL DEFAULT 0,
	update_at DATETIME
);
CREATE TABLE IF NOT EXISTS phl_daily_counter (
	daily_counter_id BIGINT NOT NULL PRIMARY KEY,
	group_id BIGINT NOT NULL,
	count_date DATE NOT NULL,
	pv BIGINT NOT NULL DEFAULT 0,
	ip BIGINT NOT NULL DEFAULT 0,
	update_at DATETIME,
	UNIQUE KEY (group_id, count_date)
);
CREATE TABLE IF NOT EXISTS phl_recommend_visit (
	date DATE NOT NULL,
	group_id BIGINT NOT NULL,
	rela_group_id BIGINT NOT NULL,
	rela_time BIGINT NOT NULL,
	avg_visit_page BIGINT NOT NULL,
	visit_time BIGINT NOT NULL,
	visit_page BIGINT NOT NULL,
	KEY (date, group_id)
);
