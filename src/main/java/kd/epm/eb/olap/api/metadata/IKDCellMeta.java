/*
 * Gives a cell's coordinates as member numbers, one per dimension in dimension order.
 */
package kd.epm.eb.olap.api.metadata;

import kd.epm.eb.olap.api.base.IKDBaseObject;

/**
 * 单元格坐标：按维度顺序的成员编码
 */
public interface IKDCellMeta extends IKDBaseObject {
    String[] getNumber();
}
