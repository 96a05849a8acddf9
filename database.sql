-- The database and user that config/connect.cfg names: mysql -uroot < database.sql
CREATE DATABASE IF NOT EXISTS optimizer;
CREATE USER IF NOT EXISTS 'optimizer'@'localhost' IDENTIFIED BY 'optimizer';
CREATE USER IF NOT EXISTS 'optimizer'@'127.0.0.1' IDENTIFIED BY 'optimizer';
GRANT ALL ON optimizer.* TO 'optimizer'@'localhost';
GRANT ALL ON optimizer.* TO 'optimizer'@'127.0.0.1';
