-- Role that lets a user call the Document API package.
CREATE ROLE KADA_ROLE;
GRANT EXECUTE ON kada_api_admin.dbms_kada TO KADA_ROLE;
