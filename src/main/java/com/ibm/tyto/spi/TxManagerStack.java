/*
 * Chooses a Spring PlatformTransactionManager for a requested TxModel. On the first call with a
 * non-null model, create probes the classpath through bestGuess, caches the chosen factory in a
 * static AtomicReference shared by every caller, and then asks that factory to build the manager.
 * If the factory reports a PlatformSpecificFailure, the cache is switched to FallbackFactory so
 * later calls stop trying the platform path, and the failing call returns null. A null result
 * means no transaction manager, which is also the normal answer for SPRING_IN_VM.
 */
package com.ibm.tyto.spi;

import com.ibm.wsspi.uow.UOWManagerFactory;

import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.TransactionManager;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.jta.JtaTransactionManager;
import org.springframework.transaction.jta.WebSphereTransactionManagerFactoryBean;
import org.springframework.transaction.jta.WebSphereUowTransactionManager;

/**
 * Contains fallbacks for different transaction models.
 */
class TxManagerStack {
    private static final Logger LOG = Logger.getLogger(TxManagerStack.class.getName());

    /**
     * Stays null until the first create call with a non-null model, then holds one factory for the
     * whole JVM until a platform failure replaces it.
     */
    private static final AtomicReference<PlatformTxManagerFactory> TX_MGR_FACTORY = new AtomicReference<PlatformTxManagerFactory>();
    private static final TxManagerStack INSTANCE = new TxManagerStack();
    
    static TxManagerStack getInstance() {
        return INSTANCE;
    }
    
    PlatformTransactionManager create(TxModel model) {
        if (null == model) {
            return null;
        }
        
        PlatformTxManagerFactory factory = TX_MGR_FACTORY.get();
        // Two threads may both see null here and each build a guess. compareAndSet keeps only the
        // first one stored, but each call still uses the factory it built itself.
        if (null == factory) {
            factory = bestGuess();
            LOG.fine("Establishing " + factory + " based on facilities available.");
            TX_MGR_FACTORY.compareAndSet(null, factory);
        }
        try {
            return factory.create(model);
        } catch (PlatformSpecificFailure psf) {
            LOG.log(Level.SEVERE, "System appeared to support " + factory + ", but failed at runtime", psf);
            FallbackFactory fallback = new FallbackFactory();
            // Replaces only the factory that failed, so a swap already made by another thread is
            // left in place. After this, JTA_SERVERSIDE gets null from FallbackFactory, and
            // JTA_J2EE gets an Error because FallbackFactory throws UnknownTxModel for it.
            TX_MGR_FACTORY.compareAndSet(factory, fallback);
            return null;
        }  catch (UnknownTxModel utm) {
            // A model the factory does not handle becomes an unchecked Error, so callers never
            // need to catch UnknownTxModel.
            throw new Error("Developer omission of support for TxModel " + model);
        }
    }
        
    
    private PlatformTxManagerFactory bestGuess() {
        PlatformTxManagerFactory retVal = null;
        // Both the Spring UOW transaction manager class and the UOWManager interface must load. If
        // either one is absent, FallbackFactory is used.
        if (checkClassAvailable("org.springframework.transaction.jta.WebSphereUowTransactionManager")
                && checkClassAvailable("com.ibm.wsspi.uow.UOWManager")) {
            retVal = new UowAwareFactory();
        }
                    
        else {
            LOG.fine("Either Spring 2.5 or UOWManager unavailable; defaulting to IN-VM transaction management.");
            retVal = new FallbackFactory();
        }
        return retVal;
    }
    
    /**
     * Class.forName also initializes the class. ClassNotFoundException, or any other Exception,
     * and a NoClassDefFoundError from a missing dependency all give false, while any other Error
     * propagates.
     */
    private boolean checkClassAvailable(String className) {
        try {
            Class<?> result = Class.forName(className);
            LOG.fine("Found " + result.getName());
            return true;
        } catch (Exception e) {
            LOG.info("Did not find " + className);
            return false;
        } catch (NoClassDefFoundError ncdfe) {
            LOG.info("Problem with " + className + ": " + ncdfe.getMessage());
            return false;
        }
    }
    
    /**
     * Indicates that the TxModel is not understood.
     */
    static class UnknownTxModel extends Exception{ }

    /**
     * Used to denote failures during create that appeared to be because code wasn't 
     * running under the appropriate platform's conditions.  For example, use this 
     * if the JTA UOWManager wasn't found.
     */
    static class PlatformSpecificFailure extends Exception{ 
        PlatformSpecificFailure(Throwable cause) {
            super(cause);
        }
    }
    
    /**
     * A null return is a valid "no transaction manager" answer, not a failure.
     */
    private static abstract class PlatformTxManagerFactory {

        
        /**
         * @return the txMgr, or null if there is no txMgr
         * @throws PlatformSpecificFailure if the platform's facilities fail at runtime.
         * @throws UnknownTxModel if the model is not supported.
         */
        abstract PlatformTransactionManager create(TxModel model) throws PlatformSpecificFailure, UnknownTxModel;
    }

    private static class UowAwareFactory extends PlatformTxManagerFactory {
        
        /**
         * @throws PlatformSpecificFailure if the UOWManager cannot be loaded.
         * @throws UnknownTxModel if the model is not supported.
         */
        PlatformTransactionManager create(TxModel model) throws PlatformSpecificFailure, UnknownTxModel {
            if (TxModel.SPRING_IN_VM == model) {
                return null;
            } 
            // Only the two JTA models get past this check. Any other model except SPRING_IN_VM
            // throws, which create turns into an Error.
            if (TxModel.JTA_SERVERSIDE != model && TxModel.JTA_J2EE != model) {
                throw new UnknownTxModel();
            }
                
            WebSphereUowTransactionManager result = new WebSphereUowTransactionManager();
            // only the server-side model gets the UOWManager set explicitly.
            // should be safe to defer loading the dependency here.
            if (TxModel.JTA_SERVERSIDE == model) {
                try {
                    // The UOWManager classes are loaded only here, at call time. A
                    // NoClassDefFoundError becomes PlatformSpecificFailure, which makes create
                    // switch the cache to the fallback factory.
                    result.setUowManager(UOWManagerFactory.getUOWManager());
                } catch (NoClassDefFoundError ncdfe) {
                    throw new PlatformSpecificFailure(ncdfe);
                }
            }
            // Built outside a Spring container, so afterPropertiesSet must be called by hand after
            // the setters have run.
            result.afterPropertiesSet();
            return result;
        }
        
        @Override
        public String toString() {
            return "UOWManager based JTA XA Transaction Manager";
        }
    }
    
    
    
    /**
     * Handles JTA_SERVERSIDE only: it gets WebSphere's JTA TransactionManager from the factory
     * bean and wraps it in a JtaTransactionManager. JTA_J2EE throws UnknownTxModel here.
     */
    private static class JtaAwareFactory extends PlatformTxManagerFactory {
        PlatformTransactionManager create(TxModel model) throws UnknownTxModel {
            if (TxModel.SPRING_IN_VM == model) {
                return null;
            } 
            if (TxModel.JTA_SERVERSIDE == model) {
                WebSphereTransactionManagerFactoryBean wsJtaFactory = new WebSphereTransactionManagerFactoryBean();
                TransactionManager jtaMgr = (TransactionManager) wsJtaFactory.getObject();
                JtaTransactionManager result = new JtaTransactionManager();
                result.setTransactionManager(jtaMgr);
                result.afterPropertiesSet();
                return result;
            } else {            
                throw new UnknownTxModel();
            }
        }
    }
    
    
    private static class FallbackFactory extends PlatformTxManagerFactory {
        PlatformTransactionManager create(TxModel model) throws UnknownTxModel {
            if (TxModel.SPRING_IN_VM == model) {
                return null;
            } 
            if (TxModel.JTA_SERVERSIDE == model) {
                // Logs instead of throwing, so a server-side request while in fallback mode gets
                // null, the same as the in-VM model.
                LOG.severe("A request was made for TxModel " + model + " but fallback mechanism is currently in place");
                return null;
            } else {            
                    throw new UnknownTxModel();
            }
            
        }
        
        @Override
        public String toString() {
            return "Fallback Transaction Manager";
        }
    }
    
    
}
