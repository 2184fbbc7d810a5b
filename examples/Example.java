/*
 * README's example: a working and a runtime store in one Derby database under target/example-db,
 * governed together; each run adds a book in a read-write session, commits it governed with
 * auto-publish, and prints its change set, object change and the book as the runtime store holds it.
 */

import com.galvofen.fabric.triples.Arc;
import com.galvofen.fabric.triples.Statement;
import com.galvofen.framework.triples.changes.TripleChanges;
import com.galvofen.support.rdf.OwlTypeUris;
import com.galvofen.support.rdf.RdfsConstants;
import com.galvofen.wsf.modelstore.CreateThingOperation;
import com.galvofen.wsf.modelstore.DocumentAccess;
import com.galvofen.wsf.modelstore.GovernedCommitInfo;
import com.galvofen.wsf.modelstore.InstanceAccess;
import com.galvofen.wsf.modelstore.SessionMode;
import com.galvofen.wsf.modelstore.typefamily.GenericInterfaceFamily;
import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;
import com.galvofen.wsf.triples.store.TripleStoreImpl;
import com.ibm.tyto.governance.ChangeSet;
import com.ibm.tyto.governance.GovernedAccess;
import com.ibm.tyto.governance.ObjectChange;
import com.ibm.tyto.spi.Bootstrap;
import com.ibm.tyto.spi.TxModel;
import com.ibm.ws.fabric.modelstore.session.instances.PersistedImpl;

import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class Example {

    /**
     * Base namespace for the example's terms and ids; a term is made by appending a local name, as
     * in EX + "title".
     */
    private static final String EX = "http://example.org/library#";

    public static void main(String[] args) {
        // Because of create=true, Derby creates the database on the first run and reuses it after,
        // so books from earlier runs remain.
        Bootstrap start = new Bootstrap(new DriverManagerDataSource("jdbc:derby:target/example-db;create=true"),
            TxModel.SPRING_IN_VM);
        // Both stores live in the same database and are told apart only by the id passed here.
        TripleStoreImpl working = start.getTripleStore(1);
        TripleStoreImpl runtime = start.getTripleStore(2);
        GovernedAccess governed = new GovernedAccess(working, runtime);

        // Version 0 means nothing has been applied to the working store yet, so the ontology is
        // written on the first run only and kept by later runs.
        if (0 == working.getCurrentVersion()) {
            // the ontology: a book's title is functional and a string
            TripleChanges ontology = new TripleChanges();
            // Declares the title functional, so a book holds at most one title.
            ontology.addInsert(new Arc(CUri.create(EX + "title"), OwlTypeUris.RDF_TYPE_CURI,
                TypedLexicalValue.forUri(OwlTypeUris.OWL_FUNCTIONAL_PROPERTY_CURI)));
            // The range is given as a URI value naming xsd:string, not as a literal.
            ontology.addInsert(new Arc(CUri.create(EX + "title"), RdfsConstants.RDFS_RANGE_CURI,
                TypedLexicalValue.forUri(CUri.create(TypedLexicalValue.XSD_STRING))));
            working.applyChanges(ontology);
        }

        InstanceAccess session = working.getFeature(DocumentAccess.class).asModelAccess()
            .createSession(-1, SessionMode.READ_WRITE_SESSION, new GenericInterfaceFamily());
        // createUnique mints a new id under EX on each run, so this run's book does not clash with
        // those already stored.
        CUri id = CUri.createUnique(CUri.create(EX));
        CreateThingOperation create = session.createCreateOperation(id);
        create.setOntType(CUri.create(EX + "Book"));
        PersistedImpl book = (PersistedImpl) create.create();
        book.setProperty(RdfsConstants.RDFS_LABEL_CURI.toString(), "A book");
        // The volume number is one past the runtime store's current version; with the runtime at 3
        // this gives "Back end, volume 4".
        book.setProperty(EX + "title", "Back end, volume " + (runtime.getCurrentVersion() + 1));

        GovernedCommitInfo info = new GovernedCommitInfo();
        info.setUser("librarian");
        // With auto-publish the runtime store already holds the book when it is read below, right
        // after the commit.
        info.setAutoPublish(true);
        session.governedCommit(info);

        // governedCommit fills the change set id into info, so it can be read only after the
        // commit.
        ChangeSet changeSet = governed.loadById(info.getChangeSetId());
        System.out.println("change set " + changeSet.getPublicId() + ": " + changeSet.getCurrentState());
        for (ObjectChange change : changeSet.getObjectChanges().values()) {
            System.out.println("object change: " + change.getChangeType() + " " + change.getTopLevelCUri());
        }
        // Reads at the runtime store's current version, which the publish has just moved on; each
        // value prints by its lexical form only.
        for (Statement statement : runtime.allStatementsForSubject(runtime.getCurrentVersion(), id)) {
            Arc arc = statement.asArc();
            System.out.println("runtime: " + arc.getPredicate() + " = " + arc.getObject().getLexicalForm());
        }
    }
}
