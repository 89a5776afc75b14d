// Stand-in for the application platform: the handle of a transaction scope; closing it ends the scope.
package kd.bos.db.tx;

public interface TXHandle extends AutoCloseable {

    /** Makes the transaction roll back when it ends (for a joined scope: the outer transaction). */
    void markRollback();

    @Override
    void close();
}
