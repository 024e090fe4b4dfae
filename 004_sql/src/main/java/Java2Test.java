import java.sql.SQLException;

import java2.sql.Connection;
import java2.sql.DriverManager;
import java2.sql.PreparedStatement;
import java2.sql.ResultSet;
import java2.sql.ResultSetMetaData;
import java2.sql.Statement;

// IDSTest's queries through the java2.sql variant of the driver: three statements, then a
// prepared statement with one parameter.

public class Java2Test {

    // Connection URL; the first command line argument replaces it.

    static String url = "jdbc:ids://localhost:12/conn?dsn='IDSExamples'";

    /**
     * The first three run on a plain Statement and a failure of any of them is printed and passed
     * over; the fourth is prepared and takes one parameter.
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
        // Loading the driver class registers it with java2.sql.DriverManager.
        Class.forName("java2.sql.IDSDriver");
        Connection connection = DriverManager.getConnection(url);
        Statement statement = connection.createStatement();
        // Only indexes 0 to 2 go through this loop; an SQLException from one of them prints and
        // the next one still runs.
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
        // Parameter numbers count from 1.
        statement1.setShort(1, (short)300);
        printQuery(statement1.executeQuery());
        statement1.close();
        connection.close();
    }

    // Prints the column names, a dash line under each, then the rows.

    static void printQuery(ResultSet resultSet) throws SQLException {
        ResultSetMetaData rsmd = resultSet.getMetaData();
        int cols = rsmd.getColumnCount();
        String str;
        for(int i = 1; i <= cols; i++)
            System.out.print(rsmd.getColumnName(i) + " ");
        System.out.println();
        for(int i = 1; i <= cols; i++) {
            str = rsmd.getColumnName(i);
            // Each dash run is as long as its name, capped at the literal's 30 dashes: "name" gets
            // "----", and a longer name still gets 30.
            System.out.print("------------------------------".substring(0, Math.min(str.length(), 30)) + " ");
        }
        System.out.println();
        while(resultSet.next()) {
            for(int i = 1; i <= cols; i++) {
                str = resultSet.getString(i);
                // SQL NULL prints as <null>; other values are trimmed, so padded CHAR text loses
                // its blanks.
                System.out.print((str == null ? "<null>" : str.trim()) + " ");
            }
            System.out.println();
        }
    }
}
