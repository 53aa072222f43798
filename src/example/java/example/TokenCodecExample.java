/*
 * Prints the fields parsed from args[0], then a frame built from args[1] to args[3]; args[3] must
 * be a decimal int.
 */
package example;

import com.dh.bluelock.util.TokenCodec;

import java.util.ArrayList;

/**
 * TokenCodec 的例子：把命令行给的设备通知拆成各字段，再用给的 mac、type、value 构建一条带长度字节和校验位的指令帧。
 * 参数：通知 mac type value
 */
public class TokenCodecExample {

    public static void main(String[] args) {
        System.out.println("通知字段: " + TokenCodec.parseItemSegments(new ArrayList(), args[0]));
        System.out.println("指令帧: " + TokenCodec.buildTokenWithByte(args[1], args[2], Integer.parseInt(args[3])));
    }
}
