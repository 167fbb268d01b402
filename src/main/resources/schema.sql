CREATE TABLE IF NOT EXISTS users (id INT PRIMARY KEY, username VARCHAR NOT NULL UNIQUE, password VARCHAR NOT NULL, credentials_id INT NOT NULL);
CREATE TABLE IF NOT EXISTS roles (credentials_id INT NOT NULL, role_name VARCHAR NOT NULL, permission VARCHAR);

INSERT INTO users SELECT * FROM (VALUES (1, 'admin', 'admin123', 1), (2, 'alice', 'alice123', 2), (3, 'bob', 'bob123', 3))
    WHERE NOT EXISTS (SELECT * FROM users);
INSERT INTO roles SELECT * FROM (VALUES (1, 'superuser', '*'), (2, 'manager', 'report:read'), (2, 'manager', 'report:write'), (3, 'viewer', 'report:read'))
    WHERE NOT EXISTS (SELECT * FROM roles);
