-- Stand-in for the timeline application's database: only the tables, columns and rows that
-- admin-access-restore reads and writes. Loads into H2 1.3, PostgreSQL and MariaDB (ANSI_QUOTES).
CREATE TABLE person (
    id BIGINT PRIMARY KEY,
    version BIGINT NOT NULL,
    class VARCHAR(255),
    enabled BOOLEAN NOT NULL,
    is_local BOOLEAN NOT NULL,
    account_expired BOOLEAN NOT NULL,
    account_locked BOOLEAN NOT NULL,
    password_expired BOOLEAN NOT NULL,
    is_involvement_per_day BOOLEAN NOT NULL,
    legacy_username VARCHAR(255),
    username VARCHAR(255) NOT NULL,
    "password" VARCHAR(255),
    jira_password VARCHAR(255),
    user_preferences VARCHAR(4000),
    user_real_name VARCHAR(255)
);
CREATE TABLE authority (
    id BIGINT PRIMARY KEY,
    authority VARCHAR(255) NOT NULL
);
CREATE TABLE person_authority (
    authority_id BIGINT NOT NULL,
    person_id BIGINT NOT NULL
);
INSERT INTO authority (id, authority) VALUES (1, 'ROLE_ADMIN');
INSERT INTO authority (id, authority) VALUES (2, 'ROLE_USER');
INSERT INTO person (id, version, class, enabled, is_local, account_expired, account_locked, password_expired,
    is_involvement_per_day, legacy_username, username, "password", jira_password, user_preferences, user_real_name)
    VALUES (1, 1, 'com.timeline.JiraUser', TRUE, TRUE, FALSE, FALSE, FALSE, FALSE, 'alice', 'alice', 'x', 'x', '', 'Alice');
INSERT INTO person (id, version, class, enabled, is_local, account_expired, account_locked, password_expired,
    is_involvement_per_day, legacy_username, username, "password", jira_password, user_preferences, user_real_name)
    VALUES (2, 1, 'com.timeline.JiraUser', TRUE, TRUE, FALSE, FALSE, FALSE, FALSE, 'bob', 'bob', 'x', 'x', '', 'Bob');
INSERT INTO person_authority (authority_id, person_id) VALUES (2, 1);
INSERT INTO person_authority (authority_id, person_id) VALUES (2, 2);
