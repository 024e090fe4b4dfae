-- A data source of the tests with no NoNames.properties beside it, so no named SQL.
create table nonames (id integer);
