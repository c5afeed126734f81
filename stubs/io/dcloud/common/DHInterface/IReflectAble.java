// Stand-in for the maker's runtime library (io.dcloud.common.DHInterface.IReflectAble): marks a class the runtime reaches by reflection.
package io.dcloud.common.DHInterface;

public interface IReflectAble {
}
