/*
 * Stand-in for the MDX calculation engine: an expression of the parsed MDX tree. The stand-in has
 * three kinds: a function call (FunCall), a constant (Literal) and an already compiled piece
 * (CalcExp).
 */
package kd.epm.eb.algo.olap.mdx;

public interface Exp {
}
