package net.vallara.ads.common.connection.httplib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * IHttpConnection.java <br/>
 * 对Android API中的 {@link java.net.HttpURLConnection}封装
 */
interface IHttpConnection {

    /**
     * 设置的超时限制 <br/>
     * 单位:毫秒（ms）
     */
    int TIMEOUT_MILLIS = 60 * 1000;


    /**
     * 创建一个Http联接.
     *
     * @param url    - Http联接的地址
     * @param method - 联接的行为方式,更详细说明请参考{@link HttpRequest.Method}
     * @throws IOException
     */
    void create(String url, HttpRequest.Method method) throws IOException;

    /**
     * 通过代理创建一个Http联接.
     *
     * @param url       - Http联接的地址
     * @param method    - 联接的行为方式,更详细说明请参考{@link HttpRequest.Method}
     * @param proxyIp   - 代理IP地址
     * @param proxyPort - 代理端口
     * @throws IOException
     */
    void create(String url, HttpRequest.Method method, String proxyIp, int proxyPort) throws IOException;

    /**
     * 得到联接属性
     *
     * @param property - 表示属性的关键字
     * @return 属性关键字所对应的属性
     * @see java.net.HttpURLConnection
     */
    String getRequestProperty(String property);

    /**
     * 得到头部属性
     *
     * @param key - 表示属性的关键字
     * @return 属性关键字所对应的属性
     * @see java.net.HttpURLConnection
     */
    String getHeaderField(String key);

    /**
     * 获取完整的头部属性
     *
     * @return 头部属性表
     * @see java.net.HttpURLConnection
     */
    Map<String, List<String>> getHeaderFields();

    /**
     * 从头部属性中用关键字获取日期
     *
     * @param field        - 表示属性的关键字
     * @param defaultValue - 属性不存在或无法解析时的默认值
     * @return 属性值对应的日期.
     * @see java.net.HttpURLConnection
     */
    long getHeaderFieldDate(String field, long defaultValue);

    /**
     * 从头部属性中用关键字获取int类型属性值
     *
     * @param field        - 表示属性的关键字
     * @param defaultValue - 属性不存在或无法解析时的默认值
     * @return 属性值对应的int值
     * @see java.net.HttpURLConnection
     */
    int getHeaderFieldInt(String field, int defaultValue);

    /**
     * 获取联接结果的返回状态码
     *
     * @return 返回状态码
     * @see java.net.HttpURLConnection
     */
    int getResponseCode() throws IOException;

    /**
     * 获取返回结果的信息
     *
     * @return 返回信息
     * @see java.net.HttpURLConnection
     */
    String getResponseMessage() throws IOException;

    /**
     * 获取结果的数据
     *
     * @return 结果的输入流
     * @see java.net.HttpURLConnection
     */
    InputStream getInputStream() throws IOException;

    /**
     * 获取结果的错误数据
     *
     * @return 结果的错误流
     * @see java.net.HttpURLConnection
     */
    InputStream getErrorStream();

    /**
     * 获取请求的输出流，Http联接将在此流中发送.
     *
     * @return 联接请求数据的OutputStream.
     * @see java.net.HttpURLConnection
     */
    OutputStream getOutputStream() throws IOException;

    /**
     * 设置连接超时时间
     *
     * @param timeoutMillis - 时间毫秒
     * @see java.net.HttpURLConnection
     */
    void setConnectTimeout(int timeoutMillis);

    /**
     * 设置数据读取超时时间
     *
     * @param timeoutMillis - 时间毫秒
     * @see java.net.HttpURLConnection
     */
    void setReadTimeout(int timeoutMillis);

    /**
     * 设置联接属性
     *
     * @param key   - 表示属性的关键字
     * @param value - 表名属性关键字所对应的属性
     * @see java.net.HttpURLConnection
     */
    void setRequestProperty(String key, String value);

    /**
     * 设置联接是否使用缓存
     *
     * @param allowCaches - 为true时,该联接使用缓存数据
     * @see java.net.HttpURLConnection
     */
    void setUseCaches(boolean allowCaches);

    /**
     * 设置联接的If-Modified-Since时间.
     *
     * @param newValue - 要比较的日期
     * @see java.net.HttpURLConnection
     */
    void setIfModifiedSince(long newValue);

    /**
     * 设置联接为固定长度的流模式 <br/>
     * 会设置联接头部Content-Length属性
     *
     * @param contentLength
     * @see java.net.HttpURLConnection
     */
    void setFixedLengthStreamingMode(int contentLength);

    /**
     * 设置是否允许联接获取数据流,默认为true
     *
     * @see java.net.HttpURLConnection
     */
    void setDoInput(boolean newValue);

    /**
     * 设置联接是否允许联接发送数据流,默认为false
     *
     * @see java.net.HttpURLConnection
     */
    void setDoOutput(boolean newValue);

    /**
     * 设置联接分解数据流的模式并指定分割尺寸
     *
     * @param chunkLength
     * @see java.net.HttpURLConnection
     */
    void setChunkedStreamingMode(int chunkLength);

    /**
     * 设置联接是否自动跟随重定向
     *
     * @see java.net.HttpURLConnection
     */
    void setInstanceFollowRedirects(boolean followRedirects);

    /**
     * 断开联接
     *
     * @see java.net.HttpURLConnection
     */
    void disconnect();

    /**
     * 为Https连接设置信任所有证书
     */
    void trustAllCerts();

    /**
     * 为Https连接设置SSL的验证器为认为所有主机都验证通过
     */
    void trustAllHosts();

}
