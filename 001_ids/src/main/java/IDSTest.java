import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

// This application is designed to test:
// 1) Creating an IDS Connection.
// 2) Running an SQL Statement.
// 3) Running a Stored Procedure.


public class IDSTest {

    // Connection URL; the first command line argument replaces it.

    static String url = "jdbc:ids://localhost:12/conn?dsn='IDSExamples'";
    
    // These are the test queries.

    static String[] query = {
        "<sql name=departments>",
        "select * from courses",
        "drop table course",
        "<sql name=my_courses>"
    };

    /**
     * The first argument, if given, replaces the default URL.
     */
    public static void main(String[] args) throws Exception {
        if(args.length > 0)
            url = args[0];
        // Here, we register the IDS driver class by reflection.
        Class.forName("ids.sql.IDSDriver").newInstance();
        Connection connection = DriverManager.getConnection(url);
        // For this transaction, I am just trying to show some
        // examples. Obviously there can be other statements as
        // well, but that is boring
        Statement statement = connection.createStatement();
        // Only the first three queries run through the plain Statement. Each failure is printed
        // and the loop goes on to the next query.
        for(int i = 0; i < 3; i++) {
            try { 
                println();
                println(query[i]);
                printQuery(statement.executeQuery(query[i]));
            }
            catch(SQLException e) { println(e.toString()); }
        }
        statement.close();
        // We show a prepared stmt example, which is used for stored 
        // procedures.
        println();
        println(query[3]);
        PreparedStatement statement1 = connection.prepareStatement(query[3]);
        // The stored procedure query takes one short parameter, set to 300 here.
        statement1.setShort(1, (short)300);
        printQuery(statement1.executeQuery());
        statement1.close();
        // Surprise! We are done! Close the connection!
        connection.close();
    }

    private static String line = "------------------------------";

    /**
     * Prints the column names, a dash line under each, then one line per row. Values are trimmed
     * and SQL NULL is shown as <null>. Column indices are 1-based.
     */
    static void printQuery(ResultSet resultSet) throws SQLException {

        // These methods show how to manipulate the metadata of a 
        // ResultSet.

        ResultSetMetaData rsmd = resultSet.getMetaData();
        int cols = rsmd.getColumnCount();
        String str;
        for(int i = 1; i <= cols; i++) {
            str = rsmd.getColumnName(i);
            print(str + " ");
	}

	println();
    // Dashes are capped at the 30 in line, so a 40-character name gets 30 dashes.
    for(int i = 1; i <= cols; i++) {
        str = rsmd.getColumnName(i);

        // Underline each column name, as far as the dash line reaches.

	    print(line.substring(0, Math.min(str.length(), line.length())) + " ");
    }

    // Here we iterate through the resultset and print it.

    println();
	while (resultSet.next()) {
	    for(int i = 1; i <= cols; i++) {
		    str = resultSet.getString(i);
		    if(str == null) str = "<null>";
            print(str.trim() + " ");
	    }
	    println();
	}

        // There is not much we can do about closing the ResultSet
        // I mean, the parent Statement, closes it for us.
    }

    static void print(String s) { System.out.print(s); }
    static void println(String s) { System.out.println(s); }
    static void println() { System.out.println(); }
}
