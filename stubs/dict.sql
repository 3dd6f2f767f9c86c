-- Stand-in for the downloaded Dict-Sqlite.db: a few English names with their Chinese translations.
CREATE TABLE dict (origin_name TEXT, trans_name TEXT);
INSERT INTO dict VALUES ('Copper Ore', '铜矿石');
INSERT INTO dict VALUES ('Iron Ingot', '铁锭');
INSERT INTO dict VALUES ('Slime', '史莱姆');
INSERT INTO dict VALUES ('Crafting Table', '工作台');
INSERT INTO dict VALUES ('Settings', '设置');
