create table if not exists example_note (id varchar(40) primary key, text varchar(200));
