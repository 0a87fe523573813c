CREATE TABLE app_counter (
	id NUMBER(19) PRIMARY KEY,
	ip NUMBER(19),
	pv NUMBER(19),
	update_at DATE,
	version NUMBER(10)
);
CREATE TABLE app_counter_work (
	id NUMBER(19) PRIMARY KEY,
	ip NUMBER(19),
	pv NUMBER(19),
	update_at DATE
);
CREATE TABLE app_counter_daily (
	id NUMBER(19),
	count_date DATE,
	ip NUMBER(19),
	pv NUMBER(19),
	update_at DATE,
	PRIMARY KEY (id, count_date)
);
