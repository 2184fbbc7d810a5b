/*
 * Tests Bootstrap's startup. It covers certification on Derby and MariaDB, refusal when stored
 * URIs have changed case, the certifier passing on a failure to create a transaction, and
 * TxManagerStack's answer for each TxModel.
 */
package com.ibm.tyto.spi;

import static org.junit.Assert.*;

import com.galvofen.wsf.triples.dao.IValueDao;
import com.galvofen.wsf.triples.store.startup.DatabaseCertifier;
import com.ibm.wsspi.uow.UOWManagerFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.CannotCreateTransactionException;
import org.springframework.transaction.TransactionSystemException;
import org.springframework.transaction.jta.WebSphereUowTransactionManager;

public class BootstrapTest {

    @Test
    public void certifiesDerby() {
        DataSource ds = TestDatabases.derby();
        Bootstrap start = new Bootstrap(ds, TxModel.SPRING_IN_VM);
        // With SPRING_IN_VM, Bootstrap ends up with a data-source transaction manager.
        assertTrue(start.getTransactionManager() instanceof DataSourceTransactionManager);
        // the certifier stored and reloaded its two values
        JdbcTemplate sql = new JdbcTemplate(ds);
        assertEquals(1, sql.queryForInt("SELECT count(*) FROM w_uri WHERE uri = 'http://ThisStringIsInCamelCase'"));
        assertEquals(1, sql.queryForInt("SELECT count(*) FROM w_string"));
        // a second start finds the tables and the values
        new Bootstrap(ds, TxModel.SPRING_IN_VM);
        // The second start must not store the certified string again, so the count stays at one.
        assertEquals(1, sql.queryForInt("SELECT count(*) FROM w_string"));
    }

    @Test
    public void certifiesMariaDbAndRefusesOneThatChangesTheCaseOfUris() {
        DataSource ds = TestDatabases.mariaDb();
        new Bootstrap(ds, TxModel.SPRING_IN_VM);
        JdbcTemplate sql = new JdbcTemplate(ds);
        assertEquals(1, sql.queryForInt("SELECT count(*) FROM w_string"));

        // Lowercasing every stored URI breaks the camel-case value the certifier expects to read
        // back, so the next start throws a RuntimeException that has no message.
        sql.execute("UPDATE w_uri SET uri = lower(uri)");
        try {
            new Bootstrap(ds, TxModel.SPRING_IN_VM);
            fail();
        } catch (RuntimeException expected) {
            assertNull(expected.getMessage());
        }
    }

    @Test
    public void certifyPassesOnTheFailureOfADatabaseThatCannotCreateATransaction() {
        // The proxy throws this one instance from every IValueDao method.
        CannotCreateTransactionException noLog = new CannotCreateTransactionException(DatabaseCertifier.TRANSACTION_NOT_SUPPORTED);
        DatabaseCertifier certifier = new DatabaseCertifier();
        certifier.setValueDao((IValueDao) Proxy.newProxyInstance(IValueDao.class.getClassLoader(),
            new Class[] {IValueDao.class}, (proxy, method, args) -> { throw noLog; }));
        try {
            certifier.certify();
            fail();
        } catch (CannotCreateTransactionException expected) {
            // assertSame shows that certify rethrows the very exception, unwrapped.
            assertSame(noLog, expected);
        }
    }

    @Test
    public void txManagerStackAnswersEachModel() throws Exception {
        TxManagerStack stack = TxManagerStack.getInstance();
        // No model and SPRING_IN_VM both give null from the stack.
        assertNull(stack.create(null));
        assertNull(stack.create(TxModel.SPRING_IN_VM));

        WebSphereUowTransactionManager serverSide = (WebSphereUowTransactionManager) stack.create(TxModel.JTA_SERVERSIDE);
        // Reflection reads the manager's private uowManager field to check that it holds the
        // factory's UOWManager.
        Field manager = WebSphereUowTransactionManager.class.getDeclaredField("uowManager");
        manager.setAccessible(true);
        assertSame(UOWManagerFactory.getUOWManager(), manager.get(serverSide));

        try {
            stack.create(TxModel.JTA_J2EE);
            fail();
        } catch (TransactionSystemException noJndi) {
            // JTA_J2EE looks the UOWManager up in JNDI; with no JNDI environment it fails, and the
            // message names the lookup name.
            assertTrue(noJndi.getMessage().contains("java:comp/websphere/UOWManager"));
        }
    }
}
