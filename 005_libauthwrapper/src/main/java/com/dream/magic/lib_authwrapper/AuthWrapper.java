/*
 * Configures and drives one of three authenticators (fingerprint, passcode or pattern) and reports
 * their outcomes through an Auth_callback. Callers set options and UI tables first, then call
 * setUserVerificationType, which builds the chosen authenticator with a result handler bound to
 * this wrapper. Later requests switch on the stored type and call that authenticator. Most
 * settings live in static fields, so every instance shares them and they persist after an instance
 * is dropped. After each registration or verification request, a ShowAuthViewCallback is told that
 * the view is shown, either at once or after a short delay.
 */
package com.dream.magic.lib_authwrapper;

import android.content.Context;
import android.os.Handler;

import com.dream.magic.lib_authwrapper.util.AuthUtill;
import com.dream.magic.lib_authwrapper.util.CheckAuthTime;
import com.dream.magic.lib_fingerauth.FingerPrintCallBack;
import com.dream.magic.lib_fingerauth.FingerPrintVerify;
import com.dreamsecurity.etc.DSCallBack;
import com.dreamsecurity.lib_passcode.Passcode_Auth;
import com.dreamsecurity.lib_passcode.Passcode_CallBack;
import com.dreamsecurity.pattern.DSPattern;

import java.util.Hashtable;

@SuppressWarnings({"unused","rawtypes","unchecked"})
public class AuthWrapper
{
	// Android context handed to each authenticator built in setUserVerificationType.
	private Context							context								= null;

	// 인증 타입 ( 101: 지문, 103: 패스코드, 104: 패턴 )
	private int									authType							= 0;
	// Package-visible so the result handlers can forward outcomes to the caller; set only by the
	// constructor.
	Auth_callback								authCallback						= null;

	// 기본값 설정
	private static int					passcodeMaxTryCount					= 5;
	// These defaults are static, so the setters below change them for every wrapper in the
	// process; most are read only when setUserVerificationType builds an authenticator.
	private static int 					passcodeLockTime 					= 30;
	private static int 					passcodeMinLength 	= 0;
	private static int 					passcodeMaxLength						= 256;
	// Zero is only the starting value; setMaxLockCount stores positive numbers only, so the setter
	// cannot bring it back to zero.
	private static int 					passcodeMaxLockCount				= 0;
	private static boolean 			useNumKeypad										= false;
	private static boolean 			shuffleDisable 									= false;
	private static boolean 			useNumberBlank 									= false;
	private static int					patternMaxTryCount					= 5;
	private static int 					patternLockTime 					= 30;
	private static int					patternMaxLockCount					= 0;
	private static int 					passcodeUIType 			= Passcode_Auth.FIDO_PASSCODE_NORMAL;

	// Hashtable Key Constant
	// User가 지정할 수 있는 값
	public static final String	key_fingerprint								= "fingerprint";
	public static final String	key_passcode									= "passcode";
	public static final String	key_pattern										= "pattern";

	// 지문인증 객체
	private FingerPrintVerify		fingerPrintVerify							= null;
	private FingerPrintCallBack	fingerPrintCallBack					= null;
	// Public and static, so other code can read the value set by
	// setAuthenticationBackgroundCertInfoHidden.
	public static boolean				fingerPrintIsHidden							= false;

	// 암호인증 객체
	private Passcode_Auth				passcodeAuth									= null;
	private Passcode_CallBack		passcodeCallBack							= null;
	// 패턴인증 객체
	private DSPattern						dsPattern										= null;
	private DSCallBack					dsCallBack									= null;

	// Passed to the fingerprint and pattern constructors, so it must be set before
	// setUserVerificationType to reach them; notifyShowAuthView reads its current value on each
	// request.
	private int									fullScreenType								= 0;
	// Copied into the passcode or pattern authenticator only when it is constructed.
	private boolean							beforeVerificationBlock				= false;

	// Values accepted by setFullScreenType and compared in notifyShowAuthView.
	public static int						fullScreen_none								= 0;
	public static int						fullScreen_full								= 1;
	public static int						fullScreen_dialog							= 2;

	// Static so AuthViewDelayTask can reach it without a wrapper reference; the delayed task reads
	// it when it runs, not when it is posted.
	static ShowAuthViewCallback	showAuthViewCallback					= null;
	
	public AuthWrapper( Context c, Auth_callback authCallback )
	{
		context												= c;
		this.authCallback 							= authCallback;
	}

	// Replaces the callback for every instance because the field is static; with null, no view
	// notifications are sent.
	public void setShowAuthViewCallback( ShowAuthViewCallback callback )
	{
		showAuthViewCallback							= callback;
	}
	public void setFullScreenType( int type )
	{
		this.fullScreenType								= type;
	}
	public void setBeforeVerficationBlock( boolean flag )
	{
		this.beforeVerificationBlock			= flag;
	}

	// Non-positive counts and types other than passcode or pattern are ignored, so the previous
	// value stays. For example, (AUTH_PASSCODE, 3) sets the passcode limit to 3, while
	// (AUTH_PASSCODE, 0) changes nothing.
	public void setMaxTryCount( int authType, int maxTry )
	{
		if ( maxTry > 0 )
		{
			if ( authType == AuthUtill.AUTH_PASSCODE )
				passcodeMaxTryCount								= maxTry;
			else if( authType == AuthUtill.AUTH_PATTERN )
				patternMaxTryCount								= maxTry;
		}
	}
	// Uses the same filter as setMaxTryCount: only positive times for passcode or pattern are
	// stored.
	public void setLockTime( int authType, int lockTime )
	{
		if ( lockTime > 0 )
		{
			if ( authType == AuthUtill.AUTH_PASSCODE )
				passcodeLockTime									= lockTime;
			else if( authType == AuthUtill.AUTH_PATTERN )
				patternLockTime										= lockTime;
		}
	}
	// Only positive counts for passcode or pattern are stored.
	public void setMaxLockCount( int authType, int maxLockCount )
	{
		if ( maxLockCount > 0 )
		{
			if ( authType == AuthUtill.AUTH_PASSCODE )
				passcodeMaxLockCount							= maxLockCount;
			else if( authType == AuthUtill.AUTH_PATTERN )
				patternMaxLockCount								= maxLockCount;
		}
	}
	// Zero is accepted here, unlike the other limits; negative lengths are ignored.
	public void setMinLength( int minLen )
	{
		if ( minLen >= 0 )
			passcodeMinLength									= minLen;
	}
	public void setMaxLength( int maxLen )
	{
		if ( maxLen > 0 )
			passcodeMaxLength									= maxLen;
	}

	public void setPasscodeUIType( Context c, int keypadUIType )
	{
		passcodeUIType										= keypadUIType;
	}
	
	/**
	 * @param authType
	 *				: 103(패스코드) 또는 104(패턴)
	 * @param options
	 *				: 1. KEY_RETRY_COUNT_TO_LOCK: 잠금될 때까지의 재시도 횟수 ( Input type Integer )
	 *				: 2. KEY_LOCK_TIME: 잠금 시간 ( Input type Integer )
	 *				: 3. KEY_MIN_LENGTH: 패스코드의 최소 글자수 ( Input type Integer )
	 *				: 4. KEY_MAX_LENGTH: 패스코드의 최대 글자수 ( Input type Integer )
	 *				: 5. KEY_MAX_LOCK_COUNT: 패스코드와 패턴에서 사용하며 Lock 최대 가능 회수 ( Input type Integer )
	 *				: 6. KEY_USE_NUMBER_KEYPAD: 숫자 키패드 사용 여부 ( Input type Boolean )
	 *				: 7. KEY_REGULAR_EXPRESSION: 패스코드 정규식 ( Input type String )
	 *				: 8. KEY_LINE_WIDTH, KEY_LINE_COLOR, KEY_MISMATCH_LINE_COLOR: 패턴 선 굵기 ( Float ) 및 색상 ( String )
	 *				: 9. KEY_SHUFFLE_DISABLE: 키입력시 키패드 UI Shuffle해제할지 여부 설정, 기본값은 false
	 *				: 10. KEY_USE_NUMBER_BLANK: 키패드에서 빈 키 버튼 사용여부 설정, 기본값은 false
	 */
	public void setAuthOptions( int authType, Hashtable options )
	{
		// A null table changes nothing. Each present key is applied on its own. Integer keys go
		// through the setters, so their range filters still apply; other values are written
		// directly. A value of the wrong type throws ClassCastException, and a null Integer or
		// Boolean throws NullPointerException on unboxing, possibly after earlier keys were
		// applied. Example: {KeyRetryCountToLock=3, KeyLockTime=0} for passcode sets the try count
		// to 3 and keeps the lock time.
		if ( options != null )
		{
			if ( options.containsKey( KEY_RETRY_COUNT_TO_LOCK ) )
				setMaxTryCount( authType, ( Integer ) options.get( KEY_RETRY_COUNT_TO_LOCK ) );
			if ( options.containsKey( KEY_LOCK_TIME ) )
				setLockTime( authType, ( Integer ) options.get( KEY_LOCK_TIME ) );
			if ( options.containsKey( KEY_MIN_LENGTH ) )
				setMinLength( ( Integer ) options.get( KEY_MIN_LENGTH ) );
			if ( options.containsKey( KEY_MAX_LENGTH ) )
				setMaxLength( ( Integer ) options.get( KEY_MAX_LENGTH ) );
			if ( options.containsKey( KEY_MAX_LOCK_COUNT ) )
				setMaxLockCount( authType, ( Integer ) options.get( KEY_MAX_LOCK_COUNT ) );
			if ( options.containsKey( KEY_USE_NUMBER_KEYPAD ) )
				useNumKeypad							= (Boolean) options.get( KEY_USE_NUMBER_KEYPAD );
			if ( options.containsKey( KEY_REGULAR_EXPRESSION ) )
				passcodeRegularExpression	= (String) options.get( KEY_REGULAR_EXPRESSION );
			// The line and colour settings reach the pattern view only when
			// setUserVerificationType builds it.
			if ( options.containsKey( KEY_LINE_WIDTH ) )
				patternLineWidth					= (Float) options.get( KEY_LINE_WIDTH );
			if ( options.containsKey( KEY_LINE_COLOR ) )
				patternLineColor					= (String) options.get( KEY_LINE_COLOR );
			if ( options.containsKey( KEY_MISMATCH_LINE_COLOR ) )
				patternMismatchLineColor	= (String) options.get( KEY_MISMATCH_LINE_COLOR );

			if ( options.containsKey( KEY_SHUFFLE_DISABLE ) )
				shuffleDisable						= (Boolean) options.get( KEY_SHUFFLE_DISABLE );
			if ( options.containsKey( KEY_USE_NUMBER_BLANK ) )
				useNumberBlank						= (Boolean) options.get( KEY_USE_NUMBER_BLANK );
		}
	}

	// Per-authenticator UI tables filled by setAuthUICustom. The passcode and pattern tables are
	// applied at construction; the fingerprint table is applied in checkAuthState.
	private static Hashtable fingerPrintUICustomValue		= null;
	private static Hashtable passcodeUICustomValue			= null;
	private static Hashtable patternUICustomValue				= null;
	
	// Expects values that are themselves Hashtables. A missing key sets that field to null, a
	// non-Hashtable value throws ClassCastException, and a null argument throws
	// NullPointerException.
	public static void setAuthUICustom(final Hashtable jsonValue)
	{
		fingerPrintUICustomValue					= (Hashtable) jsonValue.get( key_fingerprint );
		passcodeUICustomValue							= (Hashtable) jsonValue.get( key_passcode );
		patternUICustomValue							= (Hashtable) jsonValue.get( key_pattern );
	}

	// Forwarded to the fingerprint verifier on every reqVerify, so setFingerStateCheck may be
	// called any time before that.
	private boolean fingerStateCheck = false;
	private String fingerStateMessage = null;

	// 현재 사용하지 않음.
	public void setRequestOpType( int opType )
	{}

	// Either flag turns on the passcode reset callback in reqVerify; only authenticatorResetEnable
	// reaches the pattern.
	private static boolean passcodeResetEnable				= false;
	private static boolean authenticatorResetEnable	= false;

	public void setPasscoeResetEnable( boolean flag )
	{
		passcodeResetEnable								= flag;
	}
	
	public void setAuthenticatorResetEnable( boolean flag )
	{
		authenticatorResetEnable					= flag;
	}

	// Applied to the passcode authenticator at each registration, verification and change request,
	// not at construction.
	private static boolean passcodeAutoVerify			= false;

	public void setPasscodeAutoVerifyEnable( boolean flag )
	{
		passcodeAutoVerify								= flag;
	}

	// Defaults to null; pushed to the passcode authenticator at registration and change requests,
	// but not at verification.
	private static String passcodeRegularExpression;

	public void setPasscodeRegularExpression( String regular )
	{
		passcodeRegularExpression					= regular;
	}

	// Applied to the passcode authenticator at registration, verification and change requests.
	private static boolean keypadAccessibilityOnSpeaker;

	public void setKeypadAccessibilityOnSpeakerEnable( boolean enable )
	{
		keypadAccessibilityOnSpeaker				= enable;
	}

	// Applied at registration and change requests only, like the regular-expression list below.
	private static Hashtable passcodeIgnoreList;

	public void setPasscodeIgnoreList( Hashtable ignoreList )
	{
		passcodeIgnoreList								= ignoreList;
	}
	
	private static Hashtable passcodeRegularExpressionList;
	public void setPasscodeRegularExpressionList( Hashtable ignoreList )
	{
		passcodeRegularExpressionList			= ignoreList;
	}

	public void setAuthenticationBackgroundCertInfoHidden( Boolean hidden )
	{
		fingerPrintIsHidden								= hidden;
	}

	// Stores the type and builds a fresh authenticator for it, replacing any earlier one of the
	// same type. Class.forName runs first, so a missing library throws ClassNotFoundException
	// before anything is constructed. The static settings and UI tables are copied in here, so
	// later changes to most of them need another call. A type outside the three handled is stored
	// but builds nothing.
	@SuppressWarnings("unchecked")
	public void setUserVerificationType( int authType ) throws ClassNotFoundException
	{
		this.authType = authType;
		
		switch ( authType )
		{
			case AuthUtill.AUTH_FINGER:
				Class.forName( "com.dream.magic.lib_fingerauth.FingerPrintVerify" );

				fingerPrintCallBack							= new FingerPrintResultHandler( this );
				fingerPrintVerify								= new FingerPrintVerify( context, fingerPrintCallBack, fullScreenType );
				break;
			case AuthUtill.AUTH_PASSCODE:
				Class.forName( "com.dreamsecurity.lib_passcode.Passcode_Auth" );

				passcodeCallBack								= new PasscodeResultHandler( this );
				passcodeAuth										= new Passcode_Auth( context, passcodeCallBack, passcodeMaxTryCount, passcodeLockTime, passcodeMinLength, passcodeMaxLength );

				passcodeAuth.setPasscodeMaxLockCount( passcodeMaxLockCount );
				passcodeAuth.setUICustomValue(passcodeUICustomValue);
				passcodeAuth.setPasscodeUIType( passcodeUIType );
				passcodeAuth.setBeforeVerficationBlock( beforeVerificationBlock );

				// The keypad flags are passed only when true, so a false value leaves
				// Passcode_Auth with its own setting.
				if ( useNumKeypad )
					passcodeAuth.setUseNumKeypadEnable( useNumKeypad );
				if ( shuffleDisable )
					passcodeAuth.setShuffleDisableKeypad( shuffleDisable );
				if ( useNumberBlank )
					passcodeAuth.setUseNumBlankKeypadEnable( useNumberBlank );
				
				break;
			case AuthUtill.AUTH_PATTERN:
				Class.forName( "com.dreamsecurity.pattern.DSPattern" );

				dsCallBack									= new PatternResultHandler( this );
				dsPattern										= new DSPattern( context, dsCallBack, patternMaxTryCount, patternLockTime, fullScreenType );

				dsPattern.setMaxLockCount( patternMaxLockCount );
				dsPattern.setUICustomValue(patternUICustomValue);
				dsPattern.setPatternViewCustom(patternLineColor, patternMismatchLineColor, patternLineWidth);
				dsPattern.setBeforeVerficationBlock(beforeVerificationBlock);
				break;
		}
	}

	// Maps the library state for the current type to an AuthUtill state. Fingerprint and passcode
	// report 100, 101 or 102, which become unable, needs registration and able. Any other code, or
	// an authType outside the three, leaves the starting value 301. Pattern reports only a
	// boolean, so it never yields the unable state. The authenticator field is used without a null
	// check, so setUserVerificationType must come first.
	public int checkAuthState()
	{
		int state = 301;

		switch ( authType )
		{
			case AuthUtill.AUTH_FINGER:	
				switch ( fingerPrintVerify.checkAuthState() )
				{
					case 100: state = AuthUtill.STATE_UNABLE_USER; break;
					case 101: state = AuthUtill.STATE_NEED_REGI_AUTH;
										// The fingerprint UI table is applied here rather than at
										// construction, and only for states 101 and 102.
										fingerPrintVerify.setUICustomValue(fingerPrintUICustomValue);
										break;
					case 102: state = AuthUtill.STATE_ABLE_USER; 
										fingerPrintVerify.setUICustomValue(fingerPrintUICustomValue);
										break;
				}
				break;
			case AuthUtill.AUTH_PASSCODE:
				switch ( passcodeAuth.getPassCodeState() )
				{
					case 100: state = AuthUtill.STATE_UNABLE_USER; break;
					case 101: state = AuthUtill.STATE_NEED_REGI_AUTH; break;
					case 102: state = AuthUtill.STATE_ABLE_USER; break;
				}
				break;
			case AuthUtill.AUTH_PATTERN:
				boolean patternState = dsPattern.getPatternState();
				if ( patternState == true )
					state = AuthUtill.STATE_ABLE_USER;
				else
					state = AuthUtill.STATE_NEED_REGI_AUTH;
				break;
		}

		return state;
	}

	// Starts registration on the current authenticator, then sends the view notification. The
	// passcode path re-applies auto-verify, regular expressions, the ignore list and accessibility
	// before registerPassCode, so those settings may change between calls.
	public void reqRegVerification()
	{
		switch ( authType )
		{
			case AuthUtill.AUTH_FINGER:
				// This timing is ended by the matching result handler's CheckAuthTime.timeEnd
				// call.
				CheckAuthTime.timeStart(true);
				fingerPrintVerify.reqRegVerification();
				break;
			case AuthUtill.AUTH_PASSCODE:
				CheckAuthTime.timeStart(true);
				passcodeAuth.setAutoVerify( passcodeAutoVerify );
				passcodeAuth.setPasscodeRegularExpression(passcodeRegularExpression);
				passcodeAuth.setPasscodeRegularExpressionList(passcodeRegularExpressionList);
				passcodeAuth.setPasscodeIgnoreList(passcodeIgnoreList);
				passcodeAuth.setKeypadAccessibilityOnSpeakerEnable( keypadAccessibilityOnSpeaker );
				passcodeAuth.registerPassCode();
				break;
			case AuthUtill.AUTH_PATTERN:
				CheckAuthTime.timeStart(true);
				dsPattern.registerPattern();
				break;
		}
		
		// Called after the switch, so the notification follows the library request.
		notifyShowAuthView();
	}

	// Does nothing without a callback. A fingerprint view that is not full-screen, or a pattern
	// shown as a dialog, is announced at once. Every other case, including all passcode views, is
	// announced by AuthViewDelayTask 800 ms later. Example: a pattern with fullScreenType 1 takes
	// the delayed path; with 2 it takes the immediate one.
	private void notifyShowAuthView()
	{
		if ( showAuthViewCallback != null )
		{
			if ( ( authType == AuthUtill.AUTH_FINGER && fullScreenType != fullScreen_full  ) || 
					 ( authType == AuthUtill.AUTH_PATTERN && fullScreenType == fullScreen_dialog ) )
				showAuthViewCallback.onShowAuthenticatorView();
			else
			{
				// new Handler() binds to the calling thread's Looper, so this must run on a thread
				// that has one.
				Handler handler = new Handler();
				AuthViewDelayTask delayTask = new AuthViewDelayTask( this );
				handler.postDelayed( delayTask, 800 );
			}
		}
		
	}

	public void setFingerStateCheck( boolean flag, String message )
	{
		fingerStateMessage = message;
		fingerStateCheck = flag;
	}

	// Starts verification on the current authenticator, then sends the view notification.
	// Fingerprint gets the state-check flag and message; passcode gets the auto-verify, reset and
	// accessibility settings; pattern gets only the reset setting.
	public void reqVerify()
	{
		switch ( authType )
		{
			case AuthUtill.AUTH_FINGER:
				CheckAuthTime.timeStart(true);
				fingerPrintVerify.setFingerStateCheck( fingerStateCheck, fingerStateMessage );
				fingerPrintVerify.reqVerify();
				break;
			case AuthUtill.AUTH_PASSCODE:
				CheckAuthTime.timeStart(true);
				passcodeAuth.setAutoVerify( passcodeAutoVerify );

				// Example: passcodeResetEnable false with authenticatorResetEnable true still
				// turns the passcode reset callback on.
				if ( passcodeResetEnable == true || authenticatorResetEnable == true )
					passcodeAuth.setResetCallbackEnable( true );
				else
					passcodeAuth.setResetCallbackEnable( false );

				passcodeAuth.setKeypadAccessibilityOnSpeakerEnable( keypadAccessibilityOnSpeaker );
				passcodeAuth.verifyPassCode();
				break;
			case AuthUtill.AUTH_PATTERN:
				CheckAuthTime.timeStart(true);
				dsPattern.setResetCallbackEnable( authenticatorResetEnable );
				dsPattern.verifyPattern();
				break;
		}

		notifyShowAuthView();
	}

	// Only fingerprint verification can be stopped; for other types the call does nothing.
	public void stopVerifyProcess()
	{
		switch ( authType )
		{
			case AuthUtill.AUTH_FINGER:
				fingerPrintVerify.stopFingerVerify();
				break;
		}
	}

	// Changes the stored passcode or pattern; the passcode path first re-applies the same settings
	// used at registration. Fingerprint does nothing here, and no view notification is sent.
	public void reqAuthChangeValue()
	{
		switch ( authType )
		{
			case AuthUtill.AUTH_PASSCODE:
				CheckAuthTime.timeStart(true);
				passcodeAuth.setAutoVerify( passcodeAutoVerify );
				passcodeAuth.setPasscodeRegularExpression( passcodeRegularExpression );
				passcodeAuth.setPasscodeRegularExpressionList( passcodeRegularExpressionList );
				passcodeAuth.setPasscodeIgnoreList( passcodeIgnoreList );
				passcodeAuth.setKeypadAccessibilityOnSpeakerEnable( keypadAccessibilityOnSpeaker );
				passcodeAuth.changePassCode();
				break;
			case AuthUtill.AUTH_PATTERN:
				CheckAuthTime.timeStart(true);
				dsPattern.changePattern();
				break;
		}
	}

	// The null checks let this run before setUserVerificationType has built the authenticator;
	// fingerprint has nothing to delete here.
	public void resetAuth()
	{
		switch ( authType )
		{
			case AuthUtill.AUTH_PASSCODE:
				if ( passcodeAuth != null )
					passcodeAuth.deletePassCode();
				break;
			case AuthUtill.AUTH_FINGER:
				break;
			case AuthUtill.AUTH_PATTERN:
				if ( dsPattern != null )
					dsPattern.deletePattern();
				break;
		}
	}
	
	// Pattern line style, defaulting to width 0 and null colours, passed to setPatternViewCustom
	// when the pattern authenticator is built.
	private static float patternLineWidth						= 0f;
	private static String patternMismatchLineColor 	= null;
	private static String patternLineColor					= null;

	// Keys recognised by setAuthOptions. They are instance fields, so reading them needs a
	// wrapper. Hashtable lookups compare with equals, so the option table must use these exact
	// case-sensitive strings.
	public final String	KEY_RETRY_COUNT_TO_LOCK	= "KeyRetryCountToLock";
	public final String	KEY_LOCK_TIME						= "KeyLockTime";
	public final String	KEY_MIN_LENGTH					= "KeyMinLength";
	public final String	KEY_MAX_LENGTH					= "KeyMaxLength";
	public final String	KEY_MAX_LOCK_COUNT			= "KeyMaxLockCount";
	public final String	KEY_USE_NUMBER_KEYPAD		= "keyUseNumKeypad";
	public final String	KEY_REGULAR_EXPRESSION	= "KeyRegularExpression";
	public final String	KEY_LINE_WIDTH					= "keyLineWidth";
	public final String	KEY_LINE_COLOR					= "KeyLineColor";
	public final String	KEY_MISMATCH_LINE_COLOR	= "KeyMisMatchLineColor";
	public final String	KEY_SHUFFLE_DISABLE			= "keyShuffleDisable";
	public final String	KEY_USE_NUMBER_BLANK 		= "keyUseNumberBlank";
}
