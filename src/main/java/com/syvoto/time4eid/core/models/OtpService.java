/*
 * Holds the settings of one OTP service and converts them to and from org.json objects. fromJSON
 * builds an instance from a service record and reads PIN protection and minimum PIN length from a
 * nested attributes object, with defaults when they are missing. toJSON writes the same keys back
 * out. The icon is kept inside a SerialBitmap, so Java serialization of the whole object carries
 * it as PNG bytes, while the JSON form carries it as Base64 text. Some setters normalise their
 * input: color is upper-cased, and a null bitmap drops the icon.
 */
package com.syvoto.time4eid.core.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.syvoto.time4eid.core.enums.OtpPinProtection;
import com.syvoto.time4eid.sdk.v2.utils.T4Utils;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class OtpService implements Serializable
{
    private static final String TAG = OtpService.class.getName();
    
    /**
     * fromJSON and toJSON share these keys, so renaming one changes both the format that is read
     * and the format that is written.
     */
    private static final String JSON_KEY_ID = "id";
    private static final String JSON_KEY_HASH = "hash";
    private static final String JSON_KEY_DOMAIN = "domain";
    private static final String JSON_KEY_SERVICE = "service";
    private static final String JSON_KEY_CTX_NODE = "ctxNode";
    private static final String JSON_KEY_ATTRIBS = "attributes";
    /**
     * These two keys sit inside the attributes object, not at the top level of the service record.
     */
    private static final String JSON_KEY_PIN_PROTECTION = "TOKEN_PROTECTION";
    private static final String JSON_KEY_MIN_PIN_LEN = "MIN_PIN_LEN";
    private static final String JSON_KEY_DESCRIPTION = "description";
    private static final String JSON_KEY_ICON = "icon";
    private static final String JSON_KEY_ICON_CONTENT_TYPE = "iconContentType";
    private static final String JSON_KEY_COLOR = "color";
    private static final String JSON_KEY_URL = "url";
    private static final String JSON_KEY_SERVICE_HU = "serviceHU";

    private String domain;
    private String service;
    private String ctxNode;
    /**
     * fromJSON sets NONE when the attribute is absent and rejects USERSELECT, so a parsed instance
     * never holds USERSELECT.
     */
    private OtpPinProtection pinProtection;
    /**
     * fromJSON defaults this to 5 when the attribute is absent.
     */
    private int minPinLen;
    private String description;
    /**
     * The bitmap is wrapped so the icon survives Java serialization; null means no icon.
     */
    private SerialBitmap icon;
    private String iconContentType;
    private String color;
    private String url;
    private String serviceLabel;
    private Integer id;
    private String hash;
    
    /**
     * Returns null instead of throwing when a required key (domain, service, id, ctxNode or
     * attributes) is missing or has the wrong type, when pin protection is USERSELECT, or when an
     * IllegalArgumentException is raised, for example by Base64 decoding a malformed icon. Callers
     * must check for null.
     */
    public static OtpService fromJSON(JSONObject jsonObj)
    {
        OtpService result = new OtpService();
        
        try
        {
            result.setDomain(jsonObj.getString(JSON_KEY_DOMAIN));
            result.setService(jsonObj.getString(JSON_KEY_SERVICE));
            result.setId(jsonObj.getInt(JSON_KEY_ID));
            
            result.setCtxNode(jsonObj.getString(JSON_KEY_CTX_NODE));
            
            JSONObject attribs = jsonObj.getJSONObject(JSON_KEY_ATTRIBS);
            if (attribs != null)
            {
                if (attribs.has(JSON_KEY_PIN_PROTECTION))
                {
                    OtpPinProtection pinProtection = OtpPinProtection.fromInt(attribs.getInt(JSON_KEY_PIN_PROTECTION));
                    // The protections are compared by their numeric codes. Throwing here jumps to
                    // the catch, so the whole result becomes null rather than a partly filled
                    // object.
                    if (pinProtection.toInt() == OtpPinProtection.OTP_PIN_PROTECTION_USERSELECT.toInt())
                    {
                        // not supported - error
                        throw new JSONException("OTP_PIN_PROTECTION_USERSELECT not supported");
                    }
                    else
                    {
                        result.setPinProtection(pinProtection);
                    }
                }
                else
                {
                    // If the attribute is absent, the service has no PIN protection.
                    result.setPinProtection(OtpPinProtection.OTP_PIN_PROTECTION_NONE);
                }
                
                if (attribs.has(JSON_KEY_MIN_PIN_LEN))
                {
                    result.setMinPinLen(attribs.getInt(JSON_KEY_MIN_PIN_LEN));
                }
                else
                {
                    // Example: an empty attributes object {} gives NONE protection and a minimum
                    // PIN length of 5.
                    result.setMinPinLen(5);
                }
            }
            else
            {
                result.setPinProtection(OtpPinProtection.OTP_PIN_PROTECTION_NONE);
                result.setMinPinLen(5);
            }
            
            //-- optional params
            if (jsonObj.has(JSON_KEY_DESCRIPTION))
            {
                result.setDescription(jsonObj.getString(JSON_KEY_DESCRIPTION));
            }
            
            if (jsonObj.has(JSON_KEY_ICON))
            {
                String iconString = jsonObj.getString(JSON_KEY_ICON);
                // A blank icon string leaves the icon unset instead of failing the parse.
                if (T4Utils.isNotBlank(iconString))
                {
                    byte[] data = Base64.decode(iconString, Base64.DEFAULT);
                    // decodeByteArray returns null for bytes that are not an image, and
                    // setIcon(null) then leaves no icon, so an undecodable image does not reject
                    // the service.
                    Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                    result.setIcon(bmp);
                }
                
                // The content type is read only when the icon key is present.
                if (jsonObj.has(JSON_KEY_ICON_CONTENT_TYPE))
                {
                    result.setIconContentType(jsonObj.getString(JSON_KEY_ICON_CONTENT_TYPE));
                }
            }
            
            if (jsonObj.has(JSON_KEY_COLOR))
            {
                // setColor upper-cases the value, so "#ff00aa" is stored as "#FF00AA".
                result.setColor(jsonObj.getString(JSON_KEY_COLOR));
            }
            
            if (jsonObj.has(JSON_KEY_URL))
            {
                result.setUrl(jsonObj.getString(JSON_KEY_URL));
            }
            
            if (jsonObj.has(JSON_KEY_SERVICE_HU))
            {
                result.setServiceLabel(jsonObj.getString(JSON_KEY_SERVICE_HU));
            }
            
            if (jsonObj.has(JSON_KEY_HASH))
            {
                result.setHash(jsonObj.getString(JSON_KEY_HASH));
            }
        }
        catch (JSONException | IllegalArgumentException e)
        {
            Log.e(TAG, "OtpService from JSON", e);
            result = null;
        }
        
        return result;
    }

    public String getColor()
    {
        return color;
    }

    public String getCtxNode()
    {
        return ctxNode;
    }

    public String getDescription()
    {
        return description;
    }

    public String getDomain()
    {
        return domain;
    }
    
    public String getHash()
    {
        return hash;
    }

    public Bitmap getIcon()
    {
        if (icon == null) return null;
        return icon.bitmap;
    }
    
    /**
     * Always re-encodes as PNG at quality 100, whatever the original format or iconContentType.
     * The returned string can therefore differ from the Base64 text that fromJSON received.
     */
    public String getIconAsBase64()
    {
        if (icon == null) return null;
        if (icon.bitmap == null) return null;
        
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        icon.bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    public String getIconContentType()
    {
        return iconContentType;
    }

    public Integer getId()
    {
        return id;
    }

    public int getMinPinLen()
    {
        return minPinLen;
    }

    public OtpPinProtection getPinProtection()
    {
        return pinProtection;
    }

    public String getService()
    {
        return service;
    }
    
    public String getServiceLabel()
    {
        return serviceLabel;
    }

    public String getUrl()
    {
        return url;
    }

    public void setColor(String color)
    {
        if (color == null)
        {
            this.color = null;
        }
        else
        {
            this.color = color.toUpperCase();
        }
    }

    public void setCtxNode(String ctxNode)
    {
        this.ctxNode = ctxNode;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setDomain(String domain)
    {
        this.domain = domain;
    }
    
    public void setHash(String hash)
    {
        this.hash = hash;
    }

    /**
     * Reuses the existing wrapper by swapping in the new bitmap. A null bitmap discards the
     * wrapper, so getIcon and getIconAsBase64 return null and toJSON leaves out the icon keys.
     */
    public void setIcon(Bitmap bitmap)
    {
        if (this.icon == null)
        {
            if (bitmap != null)
            {
                this.icon = new SerialBitmap(bitmap);
            }
            else
            {
                this.icon = null;
            }
        }
        else
        {
            if (bitmap != null)
            {
                this.icon.bitmap = bitmap;
            }
            else
            {
                this.icon = null;
            }
        }
    }

    public void setIconContentType(String iconContentType)
    {
        this.iconContentType = iconContentType;
    }
    
    /**
     * Returns false and keeps the current icon for blank input, malformed Base64, or bytes that do
     * not decode to a bitmap. Returns true only after the icon has been replaced.
     */
    public boolean setIconFromBase64(String encodedBitmap)
    {
        if (T4Utils.isBlank(encodedBitmap)) return false;
        
        byte[] data;
        try
        {
            data = Base64.decode(encodedBitmap, Base64.DEFAULT);
        }
        catch (IllegalArgumentException e)
        {
            Log.e(TAG, "Service icon error: " + e.getMessage());
            return false;
        }
        
        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bmp == null)
        {
            Log.e(TAG, "Service icon decoding byte array error");
            return false;
        }
        this.setIcon(bmp);
        return true;
    }

    public void setId(Integer id)
    {
        this.id = id;
    }

    public void setMinPinLen(int minPinLen)
    {
        this.minPinLen = minPinLen;
    }

    public void setPinProtection(OtpPinProtection pinProtection)
    {
        this.pinProtection = pinProtection;
    }

    public void setService(String service)
    {
        this.service = service;
    }
    
    public void setServiceLabel(String serviceLabel)
    {
        this.serviceLabel = serviceLabel;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    /**
     * org.json's put with a null value removes the key, so null fields such as description, url,
     * id or hash are left out of the output. On a JSONException this logs the error and returns
     * null.
     */
    public JSONObject toJSON()
    {
        JSONObject jsonObj = new JSONObject();
        
        try
        {
            jsonObj.put(JSON_KEY_SERVICE, service);
            jsonObj.put(JSON_KEY_CTX_NODE, ctxNode);
            jsonObj.put(JSON_KEY_DOMAIN, domain);
            jsonObj.put(JSON_KEY_DESCRIPTION, description);
            jsonObj.put(JSON_KEY_ID, id);
            jsonObj.put(JSON_KEY_URL, url);
            jsonObj.put(JSON_KEY_SERVICE_HU, serviceLabel);
            
            // The attributes object is always written, nested the same way fromJSON reads it, so a
            // round trip keeps the protection and the minimum length.
            JSONObject jsonAttribs = new JSONObject();
            jsonAttribs.put(JSON_KEY_PIN_PROTECTION, pinProtection.toInt());
            jsonAttribs.put(JSON_KEY_MIN_PIN_LEN, minPinLen);
            jsonObj.put(JSON_KEY_ATTRIBS, jsonAttribs);
            
            // The icon keys are written only when an icon wrapper exists. The content type is
            // written only together with the icon.
            if (icon != null)
            {
                jsonObj.put(JSON_KEY_ICON, getIconAsBase64());
                if (iconContentType != null) jsonObj.put(JSON_KEY_ICON_CONTENT_TYPE, iconContentType);
            }
            jsonObj.put(JSON_KEY_COLOR, color);
            
            jsonObj.put(JSON_KEY_HASH, hash);
        }
        catch (JSONException e)
        {
            Log.e(TAG, "OtpService to JSON", e);
            jsonObj = null;
        }
        
        return jsonObj;
    }
}
