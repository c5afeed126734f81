/*
 * Empty base type that response beans extend so ResultListener can carry them.
 */
package extend.net.bean;

public abstract class BaseResponse{
}
