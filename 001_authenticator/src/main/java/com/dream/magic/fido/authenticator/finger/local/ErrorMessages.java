/*
 * Holds user-facing error strings in a Korean group and an English group; the Korean group also
 * has a keypad decoding error and a "password not entered" message that have no English
 * counterpart.
 */
package com.dream.magic.fido.authenticator.finger.local;

public final class ErrorMessages {

    // 한국어
    public static String noVirtualKeypadKo = "설정한 가상키패드가 없습니다.";
    public static String invalidInfoKo = "잘못된 정보입니다. 확인 부탁드립니다.";
    public static String readKeypadError = "가상 키패드 복호화 오류";
    public static String unknownErrorKo = "알 수 없는 오류 입니다.";
    public static String invalidCertificateKo = "인증서의 값이 이상합니다. 확인 후 진행 해 주세요.";
    public static String certificateNotInFolderKo = "선택한 인증서가 폴더에 없습니다. 확인해 주시기 바랍니다.";
    public static String certPrivateKeyNotInFolderKo = "선택한 인증서의 개인키가 폴더에 없습니다. 확인 부탁드립니다.";
    public static String privateKeyNotInFolderKo = "폴더에 개인키가 없습니다. 폴더를 확인해 주세요.";
    public static String passwordNotEntered = "비밀번호를 입력하지 않았습니다. 다시 입력해 주세요.";

    // English
    public static String noVirtualKeypad = "No virtual keypad is set.";
    public static String invalidInfo = "This is incorrect information. Please confirm.";
    public static String unknownError = "Unknown Error.";
    public static String invalidCertificate = "Invalid certificate, Please confirm and try again.";
    public static String certificateNotInFolder = "The selected certificate is not in the folder. Please confirm.";
    public static String privateKeyNotInFolder = "No private key in the folder. Please check your folder.";
    public static String certPrivateKeyNotInFolder = "The private key of the selected certificate is not in the folder. Please confirm.";

}
