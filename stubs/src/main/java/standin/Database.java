// The stand-in host's database: an in-memory H2 holding just the tables the plug-in's native SQL names,
// filled from the model before each query. JPQL is not supported.
package standin;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.persistence.JpaQueryFactory;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;

import jakarta.persistence.Query;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.stereotype.Component;

/**
 * Native SQL runs against an in-memory H2 database that has only these four tables, which are
 * emptied and refilled from the model before every query. SQL that names any other table fails,
 * and nothing written to these tables lasts past the next query.
 */
@Component
public class Database implements JpaQueryFactory, DisposableBean {
    private final Model model;
    private final Connection connection;

    public Database(Model model) throws SQLException {
        this.model = model;
        this.connection = DriverManager.getConnection("jdbc:h2:mem:standin-" + UUID.randomUUID());
        try (Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE AO_ED669C_TOTP_USER_ENROLLMENT (ID INT AUTO_INCREMENT PRIMARY KEY, USER_KEY VARCHAR(255))");
            statement.execute("CREATE TABLE CONTENT (CONTENTID BIGINT PRIMARY KEY, CONTENTTYPE VARCHAR(255), TITLE VARCHAR(255), SPACEID BIGINT)");
            statement.execute("CREATE TABLE CONTENT_PERM_SET (ID BIGINT AUTO_INCREMENT PRIMARY KEY, CONT_PERM_TYPE VARCHAR(255), CONTENT_ID BIGINT)");
            statement.execute("CREATE TABLE CONTENT_PERM (ID BIGINT AUTO_INCREMENT PRIMARY KEY, CP_TYPE VARCHAR(255), USERNAME VARCHAR(255), GROUPNAME VARCHAR(255), CPS_ID BIGINT)");
        }
    }

    @Override
    public Query createQuery(String jpql) {
        throw new UnsupportedOperationException("the stand-in host has no JPQL engine");
    }

    /** A query whose only working member is getResultList: rows of several columns as Object[], of one column as the value. */
    @Override
    public Query createNativeQuery(String sql) {
        // Unlike a JPA Query, this proxy answers only getResultList. Every other method, including
        // setParameter, setMaxResults, getSingleResult and executeUpdate, throws
        // UnsupportedOperationException, so the SQL must carry its values inline.
        return (Query) Proxy.newProxyInstance(Query.class.getClassLoader(), new Class<?>[]{Query.class}, (proxy, method, args) -> {
            if (method.getName().equals("getResultList")) return resultList(sql);
            throw new UnsupportedOperationException("Query." + method.getName());
        });
    }

    private synchronized List<Object> resultList(String sql) throws SQLException {
        refresh();
        List<Object> rows = new ArrayList<>();
        try (Statement statement = connection.createStatement(); ResultSet resultSet = statement.executeQuery(sql)) {
            int columns = resultSet.getMetaData().getColumnCount();
            while (resultSet.next()) {
                if (columns == 1) {
                    rows.add(resultSet.getObject(1));
                } else {
                    Object[] row = new Object[columns];
                    for (int i = 0; i < columns; i++) row[i] = resultSet.getObject(i + 1);
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /** Writes the model's enrolments, content and restrictions into the tables. */
    private void refresh() throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute("DELETE FROM AO_ED669C_TOTP_USER_ENROLLMENT");
            statement.execute("DELETE FROM CONTENT_PERM");
            statement.execute("DELETE FROM CONTENT_PERM_SET");
            statement.execute("DELETE FROM CONTENT");
        }
        try (PreparedStatement totp = connection.prepareStatement("INSERT INTO AO_ED669C_TOTP_USER_ENROLLMENT (USER_KEY) VALUES (?)");
             PreparedStatement content = connection.prepareStatement("INSERT INTO CONTENT VALUES (?, ?, ?, ?)");
             PreparedStatement set = connection.prepareStatement("INSERT INTO CONTENT_PERM_SET (CONT_PERM_TYPE, CONTENT_ID) VALUES (?, ?)", Statement.RETURN_GENERATED_KEYS);
             PreparedStatement permission = connection.prepareStatement("INSERT INTO CONTENT_PERM (CP_TYPE, USERNAME, GROUPNAME, CPS_ID) VALUES (?, ?, ?, ?)")) {
            for (String userKey : model.totpEnrolments) {
                totp.setString(1, userKey);
                totp.executeUpdate();
            }
            for (ContentEntityObject item : model.contents.values()) {
                content.setLong(1, item.getId());
                content.setString(2, item.getType().toUpperCase());
                content.setString(3, item.getTitle());
                if (item instanceof AbstractPage && ((AbstractPage) item).getSpace() != null) content.setLong(4, ((AbstractPage) item).getSpace().getId());
                else content.setObject(4, null);
                content.executeUpdate();
                for (ContentPermissionSet permissionSet : item.getContentPermissionSets()) {
                    set.setString(1, permissionSet.getType());
                    set.setLong(2, item.getId());
                    set.executeUpdate();
                    long setId;
                    try (ResultSet keys = set.getGeneratedKeys()) {
                        keys.next();
                        setId = keys.getLong(1);
                    }
                    for (ContentPermission entry : permissionSet) {
                        permission.setString(1, entry.getType());
                        permission.setString(2, entry.isUserPermission() ? entry.getUserSubject().getKey().getStringValue() : null);
                        permission.setString(3, entry.getGroupName());
                        permission.setLong(4, setId);
                        permission.executeUpdate();
                    }
                }
            }
        }
    }

    @Override
    public void destroy() throws SQLException {
        connection.close();
    }
}
