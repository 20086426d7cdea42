/* Schema of the example and tests */
CREATE TABLE book (
  id INTEGER PRIMARY KEY,
  title TEXT NOT NULL,
  author TEXT DEFAULT 'anonymous',
  price REAL,
  page_count INTEGER
);
CREATE TABLE book_archive (id INTEGER, title TEXT, author TEXT, price REAL, page_count INTEGER);
INSERT INTO book_archive (id, title) VALUES (9, 'Archived');
INSERT INTO book_archive (id, title) VALUES (9, 'Archived');
CREATE TABLE book_author (book_id INTEGER, author_id INTEGER);
CREATE TABLE friend (user_id INTEGER, friend_id INTEGER);
