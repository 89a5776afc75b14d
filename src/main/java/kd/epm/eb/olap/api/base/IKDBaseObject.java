package kd.epm.eb.olap.api.base;

/**
 * OLAP 对象的公共基类型
 */
public interface IKDBaseObject {
}
