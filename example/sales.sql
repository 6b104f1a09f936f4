CREATE TABLE sales(category VARCHAR(20), series INT, amount DECIMAL(10, 2), ratio DOUBLE);
INSERT INTO sales VALUES ('North', 2025, 1200.50, 0.4), ('South', 2025, 800.00, 0.27),
	('North', 2026, 1350.75, 0.42), ('South', 2026, 990.10, 0.31);
