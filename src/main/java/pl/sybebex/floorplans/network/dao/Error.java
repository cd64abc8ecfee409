/*
 * Holds an error code and message, with the code stored as text even when it is built from an int.
 */
package pl.sybebex.floorplans.network.dao;

public class Error {
    String code="0";
    String msg="";

    public Error() {
    }

    public Error(String _code, String _msg) {
        code=_code;
        msg=_msg;
    }

    public Error(int _code, String _msg) {
        code=String.valueOf(_code);
        msg=_msg;
    }

    public String getCode() {
        return code;
    }

    /**
     *
     * @return int code | 1 on exception
     */
    public int getCodeInt() {
        // Starts at 1 and keeps it when parsing fails. For example, code "abc" or null gives 1,
        // while "404" gives 404.
        int c=1;
        try{
            c=Integer.parseInt(this.code);
        }catch(Exception e){}
        return c;
    }


    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return msg;
    }

    public void setMessage(String message) {
        this.msg = message;
    }

    @Override
    public String toString() {
        return " code: "+code+" msg: "+msg;
    }
}
