-- Database, login and tables of the customer-service server; safe to run again: mysql -uroot < schema.sql
CREATE DATABASE IF NOT EXISTS valtaren_cs DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'valtaren'@'127.0.0.1' IDENTIFIED BY 'valtaren';
CREATE USER IF NOT EXISTS 'valtaren'@'localhost' IDENTIFIED BY 'valtaren';
GRANT ALL PRIVILEGES ON valtaren_cs.* TO 'valtaren'@'127.0.0.1';
GRANT ALL PRIVILEGES ON valtaren_cs.* TO 'valtaren'@'localhost';
USE valtaren_cs;

CREATE TABLE IF NOT EXISTS log_history (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `from` VARCHAR(64),
  `to` VARCHAR(64),
  user_id VARCHAR(64),
  wo VARCHAR(255),
  content TEXT,
  ext TEXT,
  type VARCHAR(8),
  create_time DATETIME,
  KEY idx_user_id (user_id)
);

CREATE TABLE IF NOT EXISTS log_online (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  uid VARCHAR(64),
  `status` VARCHAR(8),
  `session` VARCHAR(128),
  duration BIGINT NOT NULL DEFAULT 0,
  create_time DATETIME,
  update_time DATETIME,
  KEY idx_session (`session`),
  KEY idx_create_time (create_time)
);

CREATE TABLE IF NOT EXISTS log_dialog (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  first_response_time INT NOT NULL DEFAULT 0,
  response_time INT NOT NULL DEFAULT 0,
  response_count INT NOT NULL DEFAULT 0,
  max_response_time INT NOT NULL DEFAULT 0,
  duration INT NOT NULL DEFAULT 0,
  origin VARCHAR(64),
  `from` VARCHAR(64),
  uid VARCHAR(64),
  wo VARCHAR(255),
  close_type VARCHAR(8),
  msg_count INT NOT NULL DEFAULT 0,
  agent_msg_count INT NOT NULL DEFAULT 0,
  is_in CHAR(1),
  is_out CHAR(1),
  create_time DATETIME,
  end_time DATETIME,
  KEY idx_create_time (create_time)
);

CREATE TABLE IF NOT EXISTS log_note (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  user_id VARCHAR(64),
  content TEXT,
  `status` VARCHAR(8),
  customer_id VARCHAR(64),
  create_time DATETIME,
  update_time DATETIME,
  KEY idx_user_id (user_id)
);

-- Daily rows per agent (user_id '总和' holds the day's totals); written by another program.
CREATE TABLE IF NOT EXISTS agent_details (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  create_date DATE,
  user_id VARCHAR(64),
  online_time INT NOT NULL DEFAULT 0,
  dialog_num INT NOT NULL DEFAULT 0,
  in_dialog_num INT NOT NULL DEFAULT 0,
  out_dialog_num INT NOT NULL DEFAULT 0,
  msg_num INT NOT NULL DEFAULT 0,
  avg_msg_num INT NOT NULL DEFAULT 0,
  max_msg_num INT NOT NULL DEFAULT 0,
  avg_first_response_time INT NOT NULL DEFAULT 0,
  max_first_response_time INT NOT NULL DEFAULT 0,
  avg_response_time INT NOT NULL DEFAULT 0,
  max_response_time INT NOT NULL DEFAULT 0,
  avg_duration INT NOT NULL DEFAULT 0,
  max_duration INT NOT NULL DEFAULT 0,
  KEY idx_date_user (create_date, user_id)
);

CREATE TABLE IF NOT EXISTS tag (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(64),
  `level` INT NOT NULL DEFAULT 1,
  parent_id INT NOT NULL DEFAULT 0,
  KEY idx_parent_id (parent_id)
);

CREATE TABLE IF NOT EXISTS from_source (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  user_id VARCHAR(64) NOT NULL,
  from_source VARCHAR(255),
  UNIQUE KEY uk_user_id (user_id)
);
