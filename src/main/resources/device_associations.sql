create table if not exists device_associations (
    devicekey1 int not null,
    devicekey2 int not null,
    associationtype varchar(64) not null
);
