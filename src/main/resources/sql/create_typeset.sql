-- Types shared by the routines of package dbms_kada.
CREATE TYPESET dbms_kada_types
AS
    TYPE kada_cursor IS REF CURSOR;
END;
/
