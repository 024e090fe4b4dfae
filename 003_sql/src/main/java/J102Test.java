/*
 * Runs four statements through the j102 driver and prints each result as a line of column names, a
 * line of dashes under each name and one line per row. The first three go through one plain
 * Statement, and the last through a PreparedStatement with one short parameter. The connection is
 * closed after both.
 */
import j102.sql.IDSConnection;
import j102.sql.IDSDriver;
import j102.sql.PreparedStatement;
import j102.sql.ResultSet;
import j102.sql.ResultSetMetaData;
import j102.sql.Statement;

import java.sql.SQLException;
import java.util.Properties;

// IDSTest's queries through the j102 driver. With no java.sql to register with, the
// connection comes straight from j102.sql.IDSDriver.

public class J102Test {

    // Connection URL; the first command line argument replaces it.

    static String url = "jdbc:ids://localhost:12/conn?dsn='IDSExamples'";

    /**
     * Index 3 is prepared separately, so the loop in main covers indexes 0 to 2 only.
     */
    static String[] query = {
        "<sql name=departments>",
        "select * from courses",
        "drop table course",
        "<sql name=my_courses>"
    };

    public static void main(String[] args) throws Exception {
        if(args.length > 0)
            url = args[0];
        IDSConnection connection = new IDSDriver().connect(url, new Properties());
        Statement statement = connection.createStatement();
        // An SQLException from one query is printed and the loop goes on, so a failing statement
        // such as the drop still lets the later ones run.
        for(int i = 0; i < 3; i++) {
            try {
                System.out.println();
                System.out.println(query[i]);
                printQuery(statement.executeQuery(query[i]));
            }
            catch(SQLException e) { System.out.println(e.toString()); }
        }
        statement.close();
        System.out.println();
        System.out.println(query[3]);
        PreparedStatement statement1 = connection.prepareStatement(query[3]);
        // Parameter indexes start at 1; the value 300 fills placeholder 1 of the prepared text.
        statement1.setShort(1, (short)300);
        printQuery(statement1.executeQuery());
        statement1.close();
        connection.close();
    }

    private static String line = "------------------------------";

    static void printQuery(ResultSet resultSet) throws SQLException {
        ResultSetMetaData rsmd = resultSet.getMetaData();
        int cols = rsmd.getColumnCount();
        for(int i = 1; i <= cols; i++)
            System.out.print(rsmd.getColumnName(i) + " ");
        System.out.println();
        for(int i = 1; i <= cols; i++) {
            String str = rsmd.getColumnName(i);
            // Each underline is as long as its column name, up to the 30 dashes in line: DEPT_ID
            // gives 7 dashes, and a 40-character name gives 30.
            System.out.print(line.substring(0, Math.min(str.length(), line.length())) + " ");
        }
        System.out.println();
        while(resultSet.next()) {
            for(int i = 1; i <= cols; i++) {
                String str = resultSet.getString(i);
                // SQL NULL prints as <null>; other values have surrounding whitespace trimmed
                // before printing.
                if(str == null) str = "<null>";
                System.out.print(str.trim() + " ");
            }
            System.out.println();
        }
    }
}
