// Stand-in for the application platform: the column types of the calculation engine's tables.
package kd.bos.algo;

public enum DataType {
    StringType, IntegerType, LongType, BigDecimalType, BooleanType
}
