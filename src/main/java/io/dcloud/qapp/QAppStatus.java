/*
 * Lists status codes for quick app download, install and update.
 */
package io.dcloud.qapp;

/**
 * 快应用下载、安装、更新的状态码，ordinal 作为错误码回调（成功为 0）
 */
public class QAppStatus {

    /**
     * The ordinal is the reported code with success as 0, so new constants must go at the end.
     */
    public enum StatusCode {
        成功, 下载地址为空, 下载文件保存路劲为空, 下载失败, 链接下载模块异常, 无效的安装包路径, 安装文件不存在,
        应用ID为空, 应用未安装, 应用Manifest文件不存在, 应用Manifest文件内容为空, 应用Manifest解析失败,
        应用卸载失败, 文件解压失败, 文件重命名失败, 没有更新文件, 不需要更新, 更新地址为空,
        服务器返回数据为空, Json解析失败, 网络错误
    }
}
