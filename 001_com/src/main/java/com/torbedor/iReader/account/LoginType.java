/*
 * Login sources and return states reported by the account screens. Each constant has an integer
 * code from 0 to 11 that equals its ordinal, and valueOf(int) maps a code back to its constant.
 */
package com.torbedor.iReader.account;

public enum LoginType
{
    Unkonw, // 未知
    Phone, // 手机
    TorbedorId, // 阅读id
    Forget, // 忘记密码
    AuthCode, // 扫码登陆
    ThirdPlatformWeixin, // 第三方微信登陆
    ThirdPlatformQQ, // 第三方qq登陆
    ThirdPlatformWeibo, // 第三方微博登陆
    ChangePwd, // 从修改密码界面返回
    BundPhone, // 从绑定手机界面返回
    NeedBindPhone, // 需要绑定手机
    NeedVerify; // 需要手机验证码校验

    /**
     * An explicit switch instead of values()[value] means out-of-range input, such as -1 or 12,
     * yields Unkonw rather than throwing. This overloads, and does not replace, the enum's
     * built-in valueOf(String).
     */
    public static LoginType valueOf(int value)
    {
        LoginType idToType = LoginType.Unkonw;
        switch (value)
        {
            case 0:
                idToType = Unkonw;
                break;
            case 1:
                idToType = Phone;
                break;
            case 2:
                idToType = TorbedorId;
                break;
            case 3:
                idToType = Forget;
                break;
            case 4:
                idToType = AuthCode;
                break;
            case 5:
                idToType = ThirdPlatformWeixin;
                break;
            case 6:
                idToType = ThirdPlatformQQ;
                break;
            case 7:
                idToType = ThirdPlatformWeibo;
                break;
            case 8:
                idToType = ChangePwd;
                break;
            case 9:
                idToType = BundPhone;
                break;
            case 10:
                idToType = NeedBindPhone;
                break;
            case 11:
                idToType = NeedVerify;
                break;
            default:
                idToType = Unkonw;
                break;
        }
        return idToType;
    }
}
