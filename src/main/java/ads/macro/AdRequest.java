/*
 * Builds the JSON body of an ad request: a root object holding api, user and content section
 * objects plus version fields, with an ads block and fresh token fields added each time it is
 * serialized. Callers fill the sections through the protected setters. toString then copies plugin
 * values from the JalvilixConfig singleton into the user section, rebuilds the ads block, stamps a
 * new request id, timestamp and MD5 token into the api section, writes the user and content
 * fields, and only then serializes. The sections are stored in the root as live objects, so
 * changes made to them after construction show up in the next serialization. clone re-parses the
 * serialized form and rebinds fresh section instances so the copy can be serialized on its own.
 */
package ads.macro;

import android.content.Context;
import android.util.SparseArray;

import com.jalvilix.androidsdk.util.Logger;
import com.jalvilix.androidsdk.util.AdIdSanitizer;
import com.jalvilix.androidsdk.util.DeviceUtil;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import jalvilix.core.JalvilixConfig;
import jalvilix.core.VideoSdk;

import org.json.JSONException;
import org.json.JSONObject;

public class AdRequest extends JSONObject {
    private static String LOG_TAG  = "JalvilixJSON";

    /**
     * Emitted as the user section's device field; the public constructor switches it to androidtv
     * or androidtab from the DeviceUtil checks, with the TV check taking precedence over tablet.
     */
    private String 	deviceType = "android";
    private ApiSection 		apiSection;
    private UserSection 	userSection;
    private ContentSection 	contentSection;
    /**
     * Integer.MIN_VALUE means no offset is set; any other value, including zero or a negative
     * number, is added to the token timestamp.
     */
    private int timeOffset;							// time offset in seconds
    /**
     * Source of request ids for the token; the copy constructor shares this same instance with the
     * copy instead of creating a new one.
     */
    private AdIdSanitizer idGenerator;
    /**
     * Held until serialization; written into the ads block only when the pal plugin is enabled and
     * the nonce is non-null.
     */
    private String palNonce;

    public void setTimeOffset( int timeOffset )
    {
        this.timeOffset = timeOffset;
    }

    /**
     * Stores the value in the user section's auth table by enum ordinal, replacing any earlier
     * value for that key.
     */
    protected void setUserParam( AuthParam key, String value )
    {
        userSection.setAuthValue( key, value );
    }

    /**
     * Goes through ContentSection.setParam, so setting one content id first clears the other ids
     * in its group; see ContentParam.
     */
    protected void setContentParam( ContentParam key, String value )
    {
        contentSection.setParam( key, value );
    }

    public void setPalNonce(String palNonce) {
        this.palNonce = palNonce;
    }

    /**
     * Writes straight into the live api section; putting anvstk2 here makes generateToken skip
     * writing anvrid, anvstk and anvts. A JSONException from put is printed and otherwise ignored.
     */
    protected void setApiParam( String key, String value )
    {
        apiSection.putValue( key, value );
    }


    /**
     * True once setTimeOffset has stored any value other than Integer.MIN_VALUE, the sentinel set
     * by the public constructor and carried over by the copy constructor.
     */
    public boolean hasTimeOffset()
    {
        return timeOffset != Integer.MIN_VALUE;
    }


    /**
     * Adds an "rstv" entry holding the given event name to the user section.
     */
    public void addEvent( String event )
    {
        try {
            JSONObject rstv = new JSONObject();
            rstv.put("event", event);
            // Replaces any earlier rstv entry, so only the most recent event is kept; because the
            // user section is the live object held under user, the event appears in the next
            // serialization.
            userSection.put("rstv", rstv);
        } catch ( JSONException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null if the copy cannot be built. The copy constructor serializes this request
     * again, so each clone draws new ids from the shared generator and restamps the token fields
     * on the source as well.
     */
    @Override
    public AdRequest clone()
    {
        String json = this.toString();						// need this to actually write out the JSON structure
        AdRequest cl = null;
        try {
            cl = new AdRequest( this );
        }
        catch( Exception e)
        {
            e.printStackTrace();
            return null;
        }

        return cl;
    }



    /**
     * Parses the source's serialized text, which runs its toString and so refreshes its ads block
     * and token first. Scalar state is copied by value, while idGenerator is shared, so ids drawn
     * by the source and by the copy come from one sequence.
     */
    private AdRequest( AdRequest copy ) throws JSONException
    {
        super( copy.toString() );

    	this.timeOffset = copy.timeOffset;
    	this.idGenerator = copy.idGenerator;
    	this.palNonce = copy.palNonce;

        // Fresh sections take the source's parsed entries and replace them, so the copy writes
        // its own token, user and content fields.
        this.apiSection = new ApiSection();
        this.userSection = new UserSection();
        this.contentSection = new ContentSection();
        copySection( apiSection, "api" );
        copySection( userSection, "user" );
        copySection( contentSection, "content" );
    }

    /**
     * Copies every key of the parsed child object called name into section, then replaces that
     * child in the root with section. Values move exactly as parsed, so nested entries such as
     * rstv stay plain JSONObjects. A missing child makes getJSONObject throw JSONException, which
     * the constructor passes up and clone turns into null.
     */
    private void copySection( JSONObject section, String name ) throws JSONException
    {
        JSONObject parsed = getJSONObject( name );
        for ( Iterator< String > keys = parsed.keys(); keys.hasNext(); )
        {
            String key = keys.next();
            section.put( key, parsed.get( key ) );
        }
        put( name, section );
    }

    /**
     * Refreshes the request before serializing, so every call has side effects. Plugin values are
     * copied into the user section first so that writeUserParams, which runs later, emits them.
     * The ads block is rebuilt and replaces the previous one, and generateToken draws a new
     * request id. The text is produced only after all three section writers have run.
     */
    @Override
    public String toString()
    {
        // check plugins to see which params to display

        if ( JalvilixConfig.getInstance().plugins.isEnabled( JalvilixConfig.PluginName.openpixel ) )
        {
            for( JalvilixConfig.DvParam param : JalvilixConfig.DvParam.values() )
            {
                 // setOpenpixelValue URL-encodes each value before storing it; the same holds for
                 // the other two plugin setters below.
                 userSection.setOpenpixelValue( param, JalvilixConfig.getInstance().openPixel.getParam( param.toString() ) );
            }

        }

        if ( JalvilixConfig.getInstance().plugins.isEnabled( JalvilixConfig.PluginName.nielsenocr ) )
        {
            for ( JalvilixConfig.DeviceParam param : JalvilixConfig.DeviceParam.values() )
            {
                userSection.setNielsenValue( param, JalvilixConfig.getInstance().nielsenOcr.getParam( param.toString() ) );
            }
        }

        if ( JalvilixConfig.getInstance().plugins.isEnabled( JalvilixConfig.PluginName.comscorevce ) )
        {
            for( JalvilixConfig.DeviceInfoParam param : JalvilixConfig.DeviceInfoParam.values() )
            {
                userSection.setComscoreValue( param, JalvilixConfig.getInstance().comscoreVce.getParam( param.toString() ) );
            }
        }

        // A new AdParams is built on every call, so ads values never carry over between
        // serializations. The pal nonce is stored before buildAds runs, and buildAds emits the dfp
        // block whenever dfpValues is non-empty.
        AdParams adJSON = new AdParams();
        if( JalvilixConfig.getInstance().plugins.isEnabled( JalvilixConfig.PluginName.pal ) && ( palNonce != null ) ) adJSON.putDfpValue( JalvilixConfig.DfpParam.pal_nonce, palNonce );
        adJSON.buildAds();
        try {
            this.put("ads", adJSON);
        } catch (JSONException e) {

            Logger.error(LOG_TAG, "Error putting adJSON into JalvilixPost");
            e.printStackTrace();
        }

        // These three calls must come after the plugin copies above and before super.toString,
        // since each writes its section's keys into the live object that the root already holds.
        apiSection.generateToken();
        userSection.writeUserParams();
        contentSection.writeParams();

        String result = super.toString();

        return result;
    }

    /**
     * The sections are put into the root by reference, so later writes to them through the setters
     * and toString reach the output without another put. sdkver and version are written once here,
     * and clones keep them through parsing.
     */
    public AdRequest( Context context)
    {
        this.apiSection = new ApiSection();
        this.userSection = new UserSection();
        this.contentSection = new ContentSection();
        // Sentinel meaning no offset; see hasTimeOffset.
        this.timeOffset = Integer.MIN_VALUE;

        if ( DeviceUtil.isTV( context ) ) this.deviceType = "androidtv";
        else if ( DeviceUtil.isTablet( context ) ) this.deviceType = "androidtab";

        idGenerator = new AdIdSanitizer(30);
        this.palNonce = null;

        try
        {
            put("api", apiSection);
            put("user", userSection);
            put("content", contentSection);

            put("sdkver", VideoSdk.getVersion());
            put("version", "3.0");
        } catch( JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the request id, timestamp and token from the last generateToken call. It is an inner
     * class so that it can read the outer idGenerator, timeOffset and hasTimeOffset.
     */
    private class ApiSection extends JSONObject
    {
        private String			requestId;
        private String 			token;
        private long 	        timestamp;
        private MessageDigest 	md5;

        public ApiSection()
        {
            try
            {
                md5 = MessageDigest.getInstance( "MD5" );
            }
            catch( NoSuchAlgorithmException e )
            {
                e.printStackTrace();
            }
        }

        /**
         * Reads the bytes as an unsigned big-endian number and pads it to two uppercase hex digits
         * per byte, so leading zero bytes survive: a 16-byte MD5 digest uses the format %032X, and
         * a digest whose first byte is 0x0A prints starting with 0A.
         */
        private String toHex( byte[] bytes )
        {
            BigInteger bi = new BigInteger( 1, bytes );
            return String.format( "%0" + ( bytes.length << 1 ) + "X", bi );
        }

        public void putValue( String key, String value )
        {
            try {
                this.put(key, value);
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Draws a new request id on every call, takes the current time in whole seconds plus the
         * offset when one is set, and hashes anvack|requestId|timestamp|securityKey with MD5.
         * Example: at 1000 seconds with an offset of -30, the hashed string and anvts both use
         * 970.
         */
        public boolean generateToken()
        {
            requestId = idGenerator.next();
            timestamp = System.currentTimeMillis() / 1000;
            if( hasTimeOffset() ) timestamp += timeOffset;

            // getBytes with no argument uses the platform default charset.
            byte[] input =
                    new String( JalvilixConfig.getInstance().anvack +
                            "|" + requestId +
                            "|" + timestamp +
                            "|" + JalvilixConfig.getInstance().securityKey )
                            .getBytes();

            // digest also resets md5, so the one instance starts clean on the next call.
            md5.update( input );
            token = toHex( md5.digest() );

            try
            {
                // A caller-supplied anvstk2 wins. The id, timestamp and token are still computed
                // but not written, and any anvrid, anvstk and anvts left by an earlier call stay
                // in place.
                if( this.has( "anvstk2" ) )
                {
                    Logger.debug( LOG_TAG, "Token Present. Not filling anvstk." );
                }
                else
                {
                    this.put( "anvrid", requestId );
                    // Lowercased here, so the uppercase hex from toHex appears in lowercase in the
                    // output.
                    this.put( "anvstk", token.toLowerCase( Locale.US ) );
                    this.put( "anvts", timestamp );
                }
            }
            catch( JSONException e )
            {
                e.printStackTrace();
                return false;
            }

            return true;
        }
    }

    /**
     * Builds the ads block for one serialization. Values live in SparseArrays keyed by enum
     * ordinal, and the constructor seeds every param of an enabled plugin with an empty string. As
     * a result, each enabled plugin's array is non-empty and its block is emitted even when no
     * config value is applied.
     */
    private static class AdParams extends JSONObject
    {
        SparseArray< String > freewheelValues;
        SparseArray< String > dfpValues;
        JSONObject customParams;

        private String getDfpValue( JalvilixConfig.DfpParam key )
        {
            return dfpValues.get( key.ordinal() );
        }

        private String getFreewheelValue( JalvilixConfig.FreewheelParam key )
        {
            return freewheelValues.get( key.ordinal() );
        }

        /**
         * Config values are applied only when a plugin is enabled and its server_url setting is
         * not empty; otherwise the seeded empty strings remain as the emitted values.
         */
        private void buildAds()
        {
            try
            {
                if ( JalvilixConfig.getInstance().plugins.isEnabled( JalvilixConfig.PluginName.freewheel ) )
                {
                    if ( !JalvilixConfig.getInstance().freewheel.getParam( JalvilixConfig.FreewheelParam.server_url.toString() ).isEmpty() )
                    {
                        for ( JalvilixConfig.FreewheelParam key : JalvilixConfig.FreewheelParam.values() )
                        {
                            String initialValue = "[" + key.toString() + "]"; // makes sure the sdk is not using default config value

                            String value = JalvilixConfig.getInstance().freewheel.getParam( key.toString() );
                            // A value equal to the bracketed param name, for example [server_url],
                            // is skipped, so that key keeps the seeded empty string.
                            if ( !value.equals( initialValue ) ) putFreewheelValue(key, value);
                        }

                        // customParams is replaced only by a non-null setting and is emitted under
                        // custom inside the freewheel block.
                        if ( JalvilixConfig.getInstance().freewheel.getCustomSettings() != null ) customParams = JalvilixConfig.getInstance().freewheel.getCustomSettings();
                    }
                }

                if ( JalvilixConfig.getInstance().plugins.isEnabled( JalvilixConfig.PluginName.dfp ) )
                {
                    if ( !JalvilixConfig.getInstance().dfp.getParam( JalvilixConfig.DfpParam.server_url.toString() ).isEmpty() )
                    {
                        // Unlike the freewheel loop, this has no placeholder check: each DfpParam
                        // value from config is written over whatever that key already held.
                        for ( JalvilixConfig.DfpParam key : JalvilixConfig.DfpParam.values() )
                        {
                            String value = JalvilixConfig.getInstance().dfp.getParam( key.toString() );
                            putDfpValue( key, value );
                        }
                    }
                }

                // Keys are the lowercased enum names. A param with no stored value yields null,
                // and org.json's put with a null value removes the key instead of writing it.
                if ( freewheelValues.size() > 0 )
                {
                    JSONObject freewheelJSON = new JSONObject();
                    for ( JalvilixConfig.FreewheelParam param : JalvilixConfig.FreewheelParam.values() )
                    {
                        freewheelJSON.put( param.toString().toLowerCase( Locale.US ), getFreewheelValue( param ) );
                    }

                    if( customParams != null ) freewheelJSON.put( "custom", customParams );
                    put( "freewheel", freewheelJSON );
                }

                if ( dfpValues.size() > 0 )
                {
                    JSONObject dfpJSON = new JSONObject();
                    for ( JalvilixConfig.DfpParam param : JalvilixConfig.DfpParam.values() )
                    {
                        dfpJSON.put( param.toString().toLowerCase( Locale.US ), getDfpValue( param ) );
                    }

                    // Custom pairs are added after the standard keys, so a custom key equal to a
                    // lowercased param name overrides that param's value.
                    HashMap<String, String> customKVs = JalvilixConfig.getInstance().dfp.getCustomParams();
                    for ( String key : customKVs.keySet() ) dfpJSON.put( key, customKVs.get( key ) );
                    put( "dfp", dfpJSON );
                }
            }
            catch ( JSONException e )
            {
                e.printStackTrace();
            }
        }

        private void putDfpValue( JalvilixConfig.DfpParam key, String value )
        {
            dfpValues.put(key.ordinal(), value);
        }

        private void putFreewheelValue(JalvilixConfig.FreewheelParam key, String value )
        {
            freewheelValues.put(key.ordinal(), value);
        }

        private AdParams()
        {
            freewheelValues = new SparseArray< String >();
            dfpValues = new SparseArray< String >();

            if ( JalvilixConfig.getInstance().plugins.isEnabled( JalvilixConfig.PluginName.freewheel ) )
            {
                for ( JalvilixConfig.FreewheelParam key : JalvilixConfig.FreewheelParam.values() ) putFreewheelValue( key, "" );
            }

            if ( JalvilixConfig.getInstance().plugins.isEnabled( JalvilixConfig.PluginName.dfp ) )
            {
                for ( JalvilixConfig.DfpParam key : JalvilixConfig.DfpParam.values() ) putDfpValue( key, "" );
            }
        }
    }

    /**
     * Content id keys, stored by ordinal. BOUNDARY is never written: it splits the ids into two
     * exclusive groups, mcp_video_id, mpx_guid and mcp_channel_id before it, and mcp_event_id and
     * mcp_upid after it.
     */
    protected enum ContentParam
    {
        mcp_video_id,
        mpx_guid,
        mcp_channel_id,
        BOUNDARY,
        mcp_event_id,
        mcp_upid,
    }

    private class ContentSection extends JSONObject
    {
        /**
         * Indexed by ContentParam ordinal, and every entry starts as an empty string.
         */
        private String[] paramValues;

        public ContentSection()
        {
            paramValues = new String[ ContentParam.values().length ];
            for( int i=0; i < paramValues.length; i++ ) paramValues[i] = "";
        }

        /**
         * Writes each non-null, non-empty value under its enum name and skips the BOUNDARY slot;
         * empty values are left out rather than written as empty strings.
         */
        private boolean writeParams()
        {
            try
            {
                for( int i = 0; i < ContentParam.values().length; i++ )
                {
                    if( i == ContentParam.BOUNDARY.ordinal() ) continue;

                    String key = ContentParam.values()[ i ].toString();

                    if ( paramValues[i] != null && !paramValues[ i ].isEmpty() )
                    {
                        this.put( key, paramValues[ i ] );
                    }
                }
            } catch ( JSONException e )
            {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        // Values before and after BOUNDARY are exclusive groups: setting one clears its group
        public void setParam( ContentParam key, String value )
        {
            // Example: setParam(mpx_guid, x) clears ordinals 0 to 2 and then stores x at 1;
            // setParam(mcp_upid, y) clears ordinals 3 to 5, including the unused BOUNDARY slot,
            // and then stores y at 5.
            if( key.ordinal() < ContentParam.BOUNDARY.ordinal() )
            {
                for( int i=0; i < ContentParam.BOUNDARY.ordinal(); i++ ) paramValues[ i ] = "";
            }
            else
            {
                for( int i=ContentParam.BOUNDARY.ordinal(); i < ContentParam.values().length; i++ ) paramValues[ i ] = "";
            }

            paramValues[ key.ordinal() ] = value;
        }
    }

    /**
     * Keys of the user section's auth table, stored by ordinal.
     */
    public enum AuthParam
    {
        MVPD,
        SHORT_TOKEN,
        RESOURCE,
        MAXRATING,
        ERR_MSG
    }


    /**
     * Collects auth and plugin values in SparseArrays keyed by enum ordinal, and writeUserParams
     * turns them into JSON. The constructor seeds every key with an empty string, so the getters
     * return an empty string rather than null for any constant that has not been set.
     */
    private class UserSection extends JSONObject
    {
        private SparseArray< String > authValues;

        private SparseArray< String > openpixelValues;
        private SparseArray< String > nielsenValues;
        private SparseArray< String > comscoreValues;

        public UserSection()
        {
            authValues = new SparseArray< String >();
            openpixelValues = new SparseArray<String>();
            nielsenValues = new SparseArray<String>();
            comscoreValues = new SparseArray<String>();

            for( AuthParam param : AuthParam.values() ) setAuthValue( param, "" );

            for( JalvilixConfig.DvParam param : JalvilixConfig.DvParam.values() ) setOpenpixelValue( param, "" );
            for ( JalvilixConfig.DeviceParam param : JalvilixConfig.DeviceParam.values() ) setNielsenValue( param, "" );
            for( JalvilixConfig.DeviceInfoParam param : JalvilixConfig.DeviceInfoParam.values() ) setComscoreValue( param, "" );
        }

        private String getAuthValue( AuthParam key)
        {
            return authValues.get( key.ordinal() );
        }

        private String getComscoreValue( JalvilixConfig.DeviceInfoParam key )
        {
            return comscoreValues.get( key.ordinal() );
        }

        private String getNielsenValue( JalvilixConfig.DeviceParam key )
        {
            return nielsenValues.get( key.ordinal() );
        }

        private String getOpenpixelValue( JalvilixConfig.DvParam key )
        {
            return openpixelValues.get( key.ordinal() );
        }

        /**
         * Writes one entry per AdParam from the config identifiers, then device and device_id,
         * then one block per enabled plugin under openpixel, nielsen, comscore and googleDCM.
         * Block keys are lowercased enum names, and the googleDCM values are read straight from
         * config rather than from this section.
         */
        private boolean writeUserParams()
        {
            try
            {
                for ( JalvilixConfig.AdParam iParam : JalvilixConfig.AdParam.values() ) {
                    String sParamValue = JalvilixConfig.getInstance().identifiers.getValue( iParam );
                    String sParamName = iParam.getParamName();
                    this.put( sParamName, sParamValue );
                }

                this.put( "device", deviceType );
                // Written in addition to whatever name the AdParam loop above used for the same
                // deviceId value.
                this.put( "device_id", JalvilixConfig.getInstance().identifiers.getValue( JalvilixConfig.AdParam.deviceId ) );

                JSONObject authJSON = new JSONObject();
                for ( AuthParam param : AuthParam.values() ) {
                    authJSON.put( param.toString().toLowerCase( Locale.US ), getAuthValue( param ) );
                }

                JSONObject dvJSON = new JSONObject();
                for ( JalvilixConfig.DvParam param : JalvilixConfig.DvParam.values() ) {
                    dvJSON.put( param.toString().toLowerCase( Locale.US ), getOpenpixelValue( param ) );
                }

                JSONObject deviceJSON = new JSONObject();
                for ( JalvilixConfig.DeviceParam param : JalvilixConfig.DeviceParam.values() ) {
                    deviceJSON.put( param.toString().toLowerCase( Locale.US ), getNielsenValue( param ) );
                }

                JSONObject deviceInfoJSON = new JSONObject();
                for ( JalvilixConfig.DeviceInfoParam param : JalvilixConfig.DeviceInfoParam.values() )
                {
                    deviceInfoJSON.put( param.toString().toLowerCase( Locale.US ), getComscoreValue( param ) );
                }

                if ( JalvilixConfig.getInstance().plugins.isEnabled( JalvilixConfig.PluginName.openpixel ) ) this.put( "openpixel", dvJSON );
                if ( JalvilixConfig.getInstance().plugins.isEnabled( JalvilixConfig.PluginName.nielsenocr ) ) this.put( "nielsen", deviceJSON );
                if ( JalvilixConfig.getInstance().plugins.isEnabled( JalvilixConfig.PluginName.comscorevce ) ) this.put( "comscore", deviceInfoJSON );

                if ( JalvilixConfig.getInstance().plugins.isEnabled( JalvilixConfig.PluginName.googledcm ) )
                {
                    JSONObject googleDcmJson = new JSONObject();
                    for ( JalvilixConfig.DcParam param : JalvilixConfig.DcParam.values() ) {
                        googleDcmJson.put( param.toString().toLowerCase( Locale.US ), JalvilixConfig.getInstance().googleDcm.getParam( param.toString() ) );
                    }
                    this.put( "googleDCM", googleDcmJson );
                }
            }
            catch ( JSONException e )
            {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        protected void setAuthValue( AuthParam key, String value)
        {
            authValues.put( key.ordinal(), value );
        }

        /**
         * Values are URL-encoded as UTF-8 before they are stored and are emitted in that form; for
         * example, a space becomes + and & becomes %26.
         */
        protected void setComscoreValue( JalvilixConfig.DeviceInfoParam key, String value )
        {
            try
            {
                value = URLEncoder.encode( value, "UTF-8" );
            }
            catch( UnsupportedEncodingException e )
            {
                e.printStackTrace();
            }
            comscoreValues.put( key.ordinal(), value );
        }

        /**
         * Applies the same UTF-8 URL encoding as setComscoreValue.
         */
        protected void setNielsenValue( JalvilixConfig.DeviceParam key, String value )
        {
            try
            {
                value = URLEncoder.encode( value, "UTF-8" );
            }
            catch( UnsupportedEncodingException e )
            {
                e.printStackTrace();
            }

            nielsenValues.put( key.ordinal(), value );
        }

        /**
         * Applies the same UTF-8 URL encoding as setComscoreValue.
         */
        protected void setOpenpixelValue( JalvilixConfig.DvParam key, String value )
        {
            try
            {
                value = URLEncoder.encode( value, "UTF-8" );
            }
            catch( UnsupportedEncodingException e )
            {
                e.printStackTrace();
            }

            openpixelValues.put( key.ordinal(), value );
        }
    }
}
