-- Stand-in for the IDS Server's example data source IDSExamples: the script that builds its in-memory
-- database (one statement per ';' at the end of a line).
create table departments (dept_id integer primary key, name varchar(40));
create table courses (course_id integer primary key, dept_id integer, title varchar(60));
insert into departments values (100, 'Mathematics'), (200, 'Physics'), (300, 'Computer Science');
insert into courses values (1, 100, 'Algebra'), (2, 200, 'Mechanics'), (3, 300, 'Compilers'),
	(4, 300, 'Databases');
-- A department's course count (out) and its name after a label (inout), and its name and courses as
-- two result sets
create procedure dept_count(in dept integer, out total integer, inout label varchar(80)) reads sql data
	begin atomic set total = (select count(*) from courses where dept_id = dept); set label = label || ' ' || (select name from departments where dept_id = dept); end;
create procedure dept_results(in dept integer) reads sql data dynamic result sets 2
	begin atomic declare a cursor with return for select name from departments where dept_id = dept; declare b cursor with return for select title from courses where dept_id = dept order by course_id; open a; open b; end;
