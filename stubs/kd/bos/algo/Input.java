// Stand-in for the application platform: a table handed to the calculation engine, its columns and its rows
// (each row an Object[] in column order).
package kd.bos.algo;

public interface Input extends Iterable<Object[]> {

    RowMeta getRowMeta();
}
