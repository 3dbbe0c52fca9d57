/*
 * Binds a TextView to named values in DataBroker through a format string and fills that string in
 * whenever any bound value changes. Attaching to a window registers the view as observer of each
 * value the format names, and detaching unregisters it, so dataMap is non-null only while bound.
 * getFormattedString rebuilds the text from dataMap on every update. When a maximum font size and
 * height are set, adjustTextSize measures the text on a shared off-screen TextView and shrinks the
 * font until it fits.
 */
package com.qualavik.appframework.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualavik.appframework.R;
import com.qualavik.appframework.data.DataBroker;
import com.qualavik.appframework.data.DataChangeEvent;
import com.qualavik.appframework.data.ObservableData;
import com.qualavik.appframework.data.formatter.StringFormatter;
import com.qualavik.appframework.util.DisplayUtil;
import com.qualavik.appframework.util.StringUtil;

import java.util.Collection;
import java.util.HashMap;

/**
 * DataBroker의 데이터와 바인딩되는 TextView 대체 컨트롤<br/>
 * <br/>
 * setFormatString 함수 또는 format 애트리뷰트로 포맷 문자열을 지정한다.<br/>
 * 포맷 문자열 안의 [[데이터명]] 혹은 [[데이터명]formatter명(s)] 부분을 DataBroker의 데이터 값으로 대체하고, formatter를 적용해서 화면에 표시해준다.<br/>
 * formatter는 , 로 구분해서 여러 개 지정할 수 있다.<br/><br/>
 * 
 * 윈도우에 붙을 때 포맷 문자열에 있는 데이터명으로 DataBroker에서 데이터를 찾아 관찰자로 등록되고, 데이터가 바뀌면 표시되는 문자열을 업데이트한다.<br/>
 * 윈도우에서 떨어지면 관찰자 등록이 해제된다.<br/>
 * DataBroker에 없는 데이터명의 자리는 빈 문자열로 표시된다.<br/><br/>
 * 
 * ※ HTML 형태로 표시하는 경우 데이터 값은 HTML 인코딩되고, 포맷 문자열의 줄바꿈은 &lt;br&gt; 로 바뀐다.
 */
@SuppressLint("AppCompatCustomView")
public class DataTextView  extends TextView implements DataChangeEvent {
	/**
	 * Null until a format is given; while null, updateText leaves the current text untouched and
	 * bindData binds nothing.
	 */
	protected String formatString;
	/**
	 * Name to bound data, built by bindData and dropped by unbindData; names the broker does not
	 * know are never stored, so they render as an empty string.
	 */
	protected HashMap<String,ObservableData> dataMap;
	protected boolean isAttached = false;
	protected boolean isHtmlData;
	/**
	 * Static cache of typefaces keyed by asset path and shared by every instance; a failed load is
	 * not stored, so it is tried again on the next request.
	 */
	static final HashMap<String,Typeface> fontMap = new HashMap<>();

	public DataTextView(Context context) {
		super(context);
		initControl(context, null);
	}

	public DataTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initControl(context, attrs);
	}

	/**
	 * Zero turns the auto-shrink in onMeasure and adjustTextSize off.
	 */
	protected float maxFontSizeDP;
	protected float maxTextHeight;

	/**
	 *  텍스트 높이가 최대 높이를 넘으면 글자의 크기를 줄여서 표시한다.
	 * @param fontSize 텍스트의 최대 크기 (DP 단위)
	 * @param textHeight 텍스트 표시 영역의 최대 높이 (픽셀 단위)
	 */
	public void setMaxFontSizeDP(float fontSize, float textHeight) {
		maxFontSizeDP = fontSize;
		maxTextHeight = textHeight;
	}
	
	/**
	 * Without attributes, as with the one-argument constructor, no format, HTML flag or font is
	 * read.
	 */
	protected void initControl(Context context, AttributeSet attrs) {
		if( attrs==null ) return;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DataView);
		isHtmlData = a.getBoolean(R.styleable.DataView_isHtml, false);
		formatString = a.getString(R.styleable.DataView_format);
		String fontName = a.getString(R.styleable.DataView_fontName);
		if( fontName!=null ) {
			Typeface font = fontMap.get(fontName);
			if( font==null ) {
				try {
					font = Typeface.createFromAsset(this.getContext().getAssets() ,fontName);
					fontMap.put(fontName, font);
				} catch (Throwable e) {
				}
			}
			if( font!=null ) setTypeface(font);
		}
		a.recycle();
	}

	public void setFont(String fontName) {
		if( fontName!=null ) {
			Typeface font = fontMap.get(fontName);
			if( font==null ) {
				try {
					font = Typeface.createFromAsset(this.getContext().getAssets() ,fontName);
					fontMap.put(fontName, font);
				} catch (Throwable e) {
				}
			}
			if( font!=null ) setTypeface(font);
		}
	}

	public void setIsHtml(boolean val) {
		if( this.isHtmlData==val ) return;
		this.isHtmlData = val;
		updateText();
	}
	
	public void setFormatString(String format) {
		// An unchanged format is ignored, so observers are not torn down and rebuilt for nothing.
		if( StringUtil.isEqual(formatString, format)) return;
		formatString = format;
		updateDataBinding();
	}

	/**
	 * Unbinds before binding because bindData returns early while dataMap is non-null. While
	 * detached it does nothing, since onAttachedToWindow binds and refreshes anyway.
	 */
	public void updateDataBinding() {
		if( !isAttached ) return;
		unbindData();
		bindData();
		updateText();
	}

	@Override
	public void onDataChanged(ObservableData data) {
		updateText();
	}

	protected void updateText() {
		if( formatString==null ) return;
		String text = getFormattedString();
		if( isHtmlData ) {
			// In HTML mode the data values are already HTML-encoded by getFormattedString, and the
			// format's own newlines become <br>.
			setText(Html.fromHtml(text.replace("\n", "<br>"), Html.FROM_HTML_MODE_LEGACY));
		} else {
			setText(text);
		}
	}

	/**
	 * For "[[score]]", nStart 0, nEnd 7 and nEndBracket 8 give the name "score" and no formatter;
	 * for "[[score]a,b]" the formatters a then b are applied in order, each to the previous
	 * result.
	 */
	protected String getFormattedString() {
		String ret = formatString;
		int nPos = 0;
		while( nPos<ret.length() ) {
			int nStart = ret.indexOf("[[", nPos);
			if( nStart==-1 ) break;
			int nEnd = ret.indexOf("]", nStart+2);
			if( nEnd==-1 ) break;
			int nEndBracket = ret.indexOf("]", nEnd+1);
			if( nEndBracket==-1 ) break;
			String dataName = ret.substring(nStart+2, nEnd);
			String toStr = "";
			ObservableData d;
			if( dataMap!=null &&  (d=dataMap.get(dataName))!=null ) {
				toStr = d.toString();
				// Only reached when the data exists, so a missing name is replaced by an empty
				// string and its formatters are skipped.
				String fmtStr = ret.substring(nEnd+1, nEndBracket).trim();
				if( fmtStr.length()>0 ) {
					String[] fmtList = fmtStr.split(",");
					for(String fmt : fmtList) {
						toStr = applyFormatter(fmt.trim(), toStr);
					}
				}
			}
			if( isHtmlData ) {
				toStr = TextUtils.htmlEncode(toStr);
			}
			// Scanning resumes after the inserted value, so brackets inside a substituted value
			// are never treated as placeholders.
			ret = ret.substring(0, nStart) + toStr + ret.substring(nEndBracket+1);
			nPos = nStart + toStr.length();
		}
		return ret;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		isAttached = true;
		bindData();
		updateText();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		isAttached = false;
		unbindData();
	}

	/**
	 * Parses placeholders the same way as getFormattedString, so the two stay in step on which
	 * names a format contains.
	 */
	protected void bindData() {
		if( !isAttached ) return;
		if( dataMap!=null ) return;
		if( formatString == null ) return;
		DataBroker db = DataBroker.getInstance();
		dataMap = new HashMap<>();
		int nPos = 0;
		while( nPos<formatString.length() ) {
			int nStart = formatString.indexOf("[[", nPos);
			if( nStart==-1 ) break;
			int nEnd = formatString.indexOf("]", nStart+2);
			if( nEnd==-1 ) break;
			int nEndBracket = formatString.indexOf("]", nEnd+1);
			if( nEndBracket==-1 ) break;
			String dataName = formatString.substring(nStart+2, nEnd);
			ObservableData d = dataMap.get(dataName);
			// A name used twice is looked up and registered only once.
			if( d==null ) {
				d = db.getData(dataName);
				if( d!=null ) {
					dataMap.put(dataName, d);
					d.registerObserver(this);
				}
			}
			nPos = nEndBracket + 1;
		}
	}

	protected void unbindData() {
		if( dataMap==null ) return;
		Collection<ObservableData> c = dataMap.values();
		for(ObservableData d : c) {
			d.unregisterObserver(this);
		}
		// Clearing the map is what lets bindData run again.
		dataMap = null;
	}

	protected String applyFormatter(String fmtName, String data) {
		String ret = data;
		if( fmtName.length()!=0 ) {
			StringFormatter f = StringFormatter.getFormatter(fmtName);
			if( f != null ) {
				ret = f.format(data);
			}
		}
		return ret;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measures against the width offered by the parent, since getWidth is still zero before
		// the first layout.
		if( maxFontSizeDP>0 ) {		
			int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
			adjustTextSize(widthSpecSize);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, type);
		// Before layout the width is zero, so adjustTextSize returns early and the resize happens
		// in onMeasure instead.
		adjustTextSize(this.getWidth());
	}

	/**
	 * One off-screen TextView, shared by all instances, used only for measuring. It is created
	 * from the application context, so it holds no activity.
	 */
	static TextView tvTest;
	/**
	 * Returns false only when it must wait for a non-zero width. Starting from maxFontSizeDP
	 * converted to pixels, for example 20 dp at density 2 gives 40 px, it lowers the size 1 px at
	 * a time until the measured height fits the limit minus top and bottom padding.
	 */
	public boolean adjustTextSize(final int width) {
		if( this.maxFontSizeDP!=0 && this.maxTextHeight>0 ) {
			if( width==0 ) return false;
			if( tvTest==null ) {
				tvTest = new TextView(getContext().getApplicationContext());
				tvTest.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			float fontSize = maxFontSizeDP * getContext().getResources().getDisplayMetrics().density;
			float maxTextHeight = this.maxTextHeight - this.getPaddingTop() - this.getPaddingBottom();
			tvTest.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
			tvTest.setText(this.getText());
			tvTest.setTypeface(this.getTypeface());
			int nHeight = DisplayUtil.getViewSize(tvTest, width).y;
			while(nHeight>maxTextHeight) {
				fontSize -= 1;
				tvTest.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
				nHeight = DisplayUtil.getViewSize(tvTest, width).y;
			}
			// Only a changed size is applied and relaid out, which avoids an endless measure and
			// layout cycle.
			if( this.getTextSize()!= fontSize) {
				this.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
				requestLayout();
			}
		}
		return true;
	}
}
