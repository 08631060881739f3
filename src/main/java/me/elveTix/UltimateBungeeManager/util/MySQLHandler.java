/*
 * Holds one JDBC connection to a MySQL database and runs SQL strings on it, reporting SQL errors
 * to the proxy console rather than throwing them. The constructor opens the connection at once.
 * update returns a ResultSet for queries, and updatez runs statements that return no rows.
 * closeConnection drops the connection, so hasConnection reports false afterwards.
 */
package me.elveTix.UltimateBungeeManager.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import net.md_5.bungee.api.ProxyServer;

public class MySQLHandler {
    private String host;
    private String username;
    private String password;
    private String database;
    private Connection connection;
    private int port;
    /**
     * A failure to connect is only printed and leaves connection null, so callers should check
     * hasConnection before running queries. A null port throws NullPointerException when it is
     * unboxed into the int field.
     */
    public MySQLHandler(String host,String user,String pw,String db,Integer port){
        this.host = host;
        this.username = user;
        this.password = pw;
        this.database = db;
        this.port = port;
        try {
            openConection();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e1) {
            e1.printStackTrace();
        }
    }
    public Connection openConection() throws ClassNotFoundException, SQLException {
        Class.forName("com.mysql.jdbc.Driver");
        Connection conn = DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/" + database + "?autoReconnect=true", username, password);
        connection = conn;
        return conn;
    }
    public void createTables(){

    }
    public Connection getConnection(){
        return connection;
    }
    public boolean hasConnection(){
        try {
            // isValid waits at most one second for the database to answer.
            if (connection == null || !connection.isValid(1)) {
                return false;
            } else {
                return true;
            }
        } catch (SQLException e) {
            ProxyServer.getInstance().getConsole().sendMessage("§6#" + e.getErrorCode() + " §cError while checking connection. §e" + e.getMessage());
            return false;
        }
    }
    /**
     * The caller must close the returned ResultSet, which also closes its statement. On an SQL
     * error null is returned, and a null connection throws NullPointerException, which is not an
     * SQLException and is not caught here.
     */
    public ResultSet update(String query){
        PreparedStatement st = null;
        try {
            st = getConnection().prepareStatement(query);
            // The statement stays open for the returned ResultSet, and closes with it.
            st.closeOnCompletion();
            return st.executeQuery();
        } catch (SQLException e) {
            closeRessources(null,st);
            ProxyServer.getInstance().getConsole().sendMessage("§6" + e.getErrorCode() + " §cError while executing query update §e" + query + " §c. §e" + e.getMessage());
        }
        return null;
    }
    public void updatez(String query){
        PreparedStatement st = null;
        try {
            st = getConnection().prepareStatement(query);
            st.executeUpdate();
        } catch (SQLException e) {
            ProxyServer.getInstance().getConsole().sendMessage("§6#" + e.getErrorCode() + " §cError while executing query update §e" + query + " §c. §e" + e.getMessage());
        } finally {
            // The statement is closed whether or not the update succeeded.
            closeRessources(null,st);
        }
    }
    public void closeRessources(ResultSet rs, PreparedStatement st){
        try {
            // The ResultSet is closed before its statement, and either one may be null.
            if(rs != null)
                rs.close();
            if(st != null)
                st.close();
        } catch (SQLException e) {
            ProxyServer.getInstance().getConsole().sendMessage("§6#" + e.getErrorCode() + " §cError while closing ressources. §e" + e.getMessage());
        }
    }
    public void closeConnection(){
        try {
            getConnection().close();
        } catch (SQLException e) {
            ProxyServer.getInstance().getConsole().sendMessage("§6#" + e.getErrorCode() + " §cError while closing connection. §e" + e.getMessage());
        } finally {
            // The field is cleared even when close fails, so hasConnection returns false
            // afterwards.
            connection = null;
        }
    }
}
