package kd.epm.eb.common.constant;

/**
 * Constants shared by objects that carry properties.
 */
public interface IKDPropertyConstant {
}
