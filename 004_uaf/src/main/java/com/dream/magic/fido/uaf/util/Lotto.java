/*
 * Keeps one string per id in the private preferences file "Lotto" as a list of integers. The
 * squares of its character codes sit at every lotto_per-th index among random filler, and the step
 * and character count are stored beside the list. The three keys carry the id as a prefix, so
 * several ids share the file. getLotto first calls saveIfNotExist, so its text is stored only
 * while no complete entry exists and is ignored after that. It then picks the squares back out,
 * turns each into a character with calc and decodes the result with Android's Base64.
 */
package com.dream.magic.fido.uaf.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.util.Arrays;
import java.util.Random;

public final class Lotto {
    private static final String PREF_NAME = "Lotto";
    private final String PREF_LOTTO_NUM;
    private final String PREF_LOTTO_PER;
    private final String PREF_LOTTO_LEN;
    private SharedPreferences pref;

    public Lotto(String id) {
        this.PREF_LOTTO_NUM = id + "_num";
        this.PREF_LOTTO_PER = id + "_per";
        this.PREF_LOTTO_LEN = id + "_len";
    }

    public final boolean saveIfNotExist(Context context, String text) {
        // getLotto reads pref right after calling this method, so this lazy lookup is what makes
        // that field non-null there.
        if (pref == null) {
            pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        }
        int lottoPer = pref.getInt(PREF_LOTTO_PER, 0);
        String lottoNum = pref.getString(PREF_LOTTO_NUM, "");
        int lottoLen = pref.getInt(PREF_LOTTO_LEN, 0);
        // A missing or zero value in any one of the three keys makes all three be rewritten from
        // text. The method returns true only in that case.
        if (lottoPer == 0 || TextUtils.isEmpty(lottoNum) || lottoLen == 0) {
            storeHidden(context, text);
            return true;
        }
        return false;
    }

    public static void clearLotto(Context context) {
        // Clears the whole shared file, which removes the entries of every id and not only this
        // one.
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        pref.edit().clear().apply();
    }

    public final byte[] getLotto(Context context, String text) {
        saveIfNotExist(context, text);
        int lotto_per = pref.getInt(PREF_LOTTO_PER, 0);
        String lotto_num = pref.getString(PREF_LOTTO_NUM, "");
        int lotto_len = pref.getInt(PREF_LOTTO_LEN, 0);

        int[] numArr = convertLottoNum(lotto_num);

        int cnt = 0;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < numArr.length; i++) {
            // Uses the same slot rule as storeHidden. With lotto_per 3, the characters sit at
            // indices 3, 6, 9 and so on.
            if (i != 0 && (i % lotto_per) == 0 && cnt < lotto_len) {
                int val = calc(numArr[i]);
                sb.append((char) val);
                cnt++;
            }
        }

        // The recovered characters must form Base64 text in the DEFAULT alphabet for this decode
        // to succeed.
        return Base64.decode(sb.toString(), Base64.DEFAULT);
    }

    /**
     * Parses the Arrays.toString form written by storeHidden. For example, "[12, 4225, 7]"
     * becomes {12, 4225, 7}.
     */
    private int[] convertLottoNum(String lotto_num) {
        lotto_num = lotto_num.substring(1, lotto_num.length() - 1);
        // Arrays.toString separates entries with a comma and a space, so the spaces are removed
        // before parseInt.
        lotto_num = lotto_num.replaceAll("\\s", "");
        String[] split = lotto_num.split(",");
        int[] numArr = new int[split.length];
        for (int i = 0; i < split.length; i++) {
            numArr[i] = Integer.parseInt(split[i]);
        }
        return numArr;
    }

    // Hides the squared characters at every lotto_per-th slot among random filler values
    private void storeHidden(Context context, String text) {
        char[] textArr = text.toCharArray();

        int[] nums = new int[textArr.length];
        for (int i = 0; i < nums.length; i++) {
            // For 'A' (65) the stored value is 4225.
            nums[i] = textArr[i] * textArr[i];
        }

        Random random = new Random();
        // The step lies between 1 and 9.
        int lotto_per = random.nextInt(9) + 1;
        int lotto_len = nums.length;

        int cnt = 0;
        // Eleven entries per character always leave room, because the last slot needed is
        // lotto_len * lotto_per, which is at most 9 * lotto_len. With 4 characters and a step of 3
        // the array has 44 entries, and the characters sit at indices 3, 6, 9 and 12.
        int[] numArr = new int[lotto_len * 11];
        for (int i = 0; i < numArr.length; i++) {
            if (i != 0 && (i % lotto_per) == 0 && cnt < lotto_len) {
                numArr[i] = nums[cnt++];
            } else {
                // Filler values lie between 1 and 10000.
                numArr[i] = random.nextInt(10000) + 1;
            }
        }

        if (pref == null) {
            pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        }
        // apply writes to disk later, but the new values are visible right away to the reads that
        // getLotto makes through the same preferences object.
        pref.edit()
                .putInt(PREF_LOTTO_PER, lotto_per)
                .putString(PREF_LOTTO_NUM, Arrays.toString(numArr))
                .putInt(PREF_LOTTO_LEN, lotto_len)
                .apply();
    }

    // Recovers the original character code from its stored square
    private int calc(double n) {
        // The code takes n as the coefficient in x² - n·x + n = 0. The two roots always sum to n,
        // so their average is n, and its square root is the character code. For 4225 the roots
        // average to 4225 and the result is 65. When n is 1 to 3 the discriminant is negative,
        // Math.sqrt gives NaN and the cast yields 0.
        double in = -n;
        double r1 = -in + Math.sqrt(in * in - 4d * n);
        double r2 = -in - Math.sqrt(in * in - 4d * n);
        double result = r1 / 2d + r2 / 2d;
        return (int) Math.sqrt(Math.abs(result));
    }
}
