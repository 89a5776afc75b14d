/*
 * Carries a save's outcome as a code and a message; the code can only be set, while the message
 * can be set and read.
 */
package kd.epm.eb.olap.impl.data;

/**
 * 数据保存结果：0 成功，其它为失败码
 */
public class CubeDataResult {
    private int result;
    private String message;

    public void setResult(int result) {
        this.result = result;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
