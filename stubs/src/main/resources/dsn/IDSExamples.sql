-- Stand-in for the IDS Server's example data source IDSExamples: the script that builds its in-memory
-- database (one statement per ';' at the end of a line).
create table departments (dept_id integer primary key, name varchar(40));
create table courses (course_id integer primary key, dept_id integer, title varchar(60));
insert into departments values (100, 'Mathematics'), (200, 'Physics'), (300, 'Computer Science');
insert into courses values (1, 100, 'Algebra'), (2, 200, 'Mechanics'), (3, 300, 'Compilers'),
	(4, 300, 'Databases');
