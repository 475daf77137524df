/*
 * Serves stored images and receives uploaded files. An image request checks the local store
 * through ImageUtils, then falls back to the full image or to a gateway fetch that is saved
 * locally, builds a missing thumbnail on demand and streams the bytes back. An upload is written
 * under a name built from the from and to parameters plus the current time, thumbnailed, and sent
 * on through FileHttpUtil. The answer is a JSON object with the outcome and the image and
 * thumbnail addresses.
 */
package com.valtaren.customer.controller;

import com.alibaba.fastjson.JSONObject;
import com.valtaren.customer.utils.AssembleHttpUtils;
import com.valtaren.customer.utils.FileHttpUtil;
import com.valtaren.customer.utils.ImageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Iterator;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.tomcat.util.http.fileupload.FileUploadException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;

@Controller
@RequestMapping(value = "/fileProcess")
public class FileProcessController {

    private Logger logger = Logger.getLogger(FileProcessController.class);

    /**
     * Bean chosen by name; it is used only when an image is found neither as a thumbnail nor as a
     * full image locally.
     */
    @Resource(name = "gwHttpUtils")
    private AssembleHttpUtils gwHttpUtils;
    /**
     * These three values are joined with the fid in upload results without any separator, so any
     * needed slash has to be part of the configured values.
     */
    @Value("${cust.img.server}")
    private String custImageServer;
    @Value("${cust.img.path}")
    private String custImagePath;
    @Value("${cust.thumb.path}")
    private String custThumbPath;


    @ResponseBody
    @RequestMapping(value = "/custGetImage", method = RequestMethod.GET)
    public void custGetImage(@RequestParam(name = "id") String imgId, HttpServletResponse response) throws IOException {
        responseImage(imgId, response, false);
    }

    @ResponseBody
    @RequestMapping(value = "/custGetImageThumb", method = RequestMethod.GET)
    public void custGetImageThumb(@RequestParam(name = "id") String imgId, HttpServletResponse response) throws IOException {
        responseImage(imgId, response, true);
    }

    private void responseImage(String imgId, HttpServletResponse response, boolean thumb) throws IOException {
        response.setContentType("image/jpeg");
        response.setCharacterEncoding("utf-8");
        // Rejects names containing a slash or backslash and the names . and .., so imgId is always
        // a single path element.
        if (!isPlainFileName(imgId)) {
            throw new FileNotFoundException();
        }
        InputStream inputStream = ImageUtils.getFileStream(imgId, thumb);
        // Worked case for a thumbnail request with nothing stored: the thumb lookup fails, then
        // the full-image lookup fails, and the gateway is asked by id. Its stream is saved, then
        // closed, buildThumbnail runs for imgId, and the thumbnail is opened for reading.
        if (inputStream == null) {
            if (thumb) {
                inputStream = ImageUtils.getFileStream(imgId, false);
            }
            if (inputStream == null) {
                inputStream = gwHttpUtils.getFileRequest(AssembleHttpUtils.SendReq.PULL_IMAGE_BY_ID,
                        new Object[]{imgId});
                if (inputStream != null) {
                    ImageUtils.saveImageFile(imgId, inputStream);
                }
            }
            // For a thumbnail, the fetched stream only serves to get the full image stored; the
            // response is read from the newly built thumbnail, and is null if none exists.
            if (thumb) {
                if (inputStream != null) {
                    inputStream.close();
                }
                ImageUtils.buildThumbnail(imgId, ImageUtils.imageType);
                inputStream = ImageUtils.getFileStream(imgId, thumb);
            }
        }
        if (inputStream == null) {
            throw new FileNotFoundException();
        }
        OutputStream outputStream = response.getOutputStream();
        int len;
        byte[] data = new byte[8192];
        int size = 0;
        try {
            // Copies in 8192-byte chunks; the loop ends on -1 at end of stream, and also on a
            // zero-length read.
            while ((len = inputStream.read(data)) > 0) {
                outputStream.write(data, 0, len);
                size += len;
            }
        } finally {
            // The input is closed even if a read or write throws; the output stream is closed only
            // after a full copy.
            inputStream.close();
        }
        // Integer division rounds down, so 5000 bytes logs as 4kb and anything under 1024 bytes
        // logs as 0kb.
        logger.info("read file size is " + (size / 1024) + "kb");
        outputStream.close();

    }

    @RequestMapping(value = "/custUploadFile", method = RequestMethod.POST)
    @ResponseBody
    public void custUploadFile(HttpServletRequest request,
                               HttpServletResponse response) throws IllegalStateException, IOException {
        JSONObject result = uploadFile(request, response);
        logger.info("js upload file result : " + result.toJSONString());
        PrintWriter writer = response.getWriter();
        // this answer is a page: '<' in the JSON's strings is escaped, so that no text of the request becomes markup
        writer.write("<script>document.domain='company.example';</script>" + result.toJSONString().replace("<", "\\u003c"));
        writer.close();
    }

    @RequestMapping(value = "/phpUploadFile", method = RequestMethod.POST)
    @ResponseBody
    public void phpUploadFile(HttpServletRequest request,
                              HttpServletResponse response) throws IllegalStateException, IOException {
        // Same upload as custUploadFile, but the JSON goes back as is, without the script prefix
        // or the escaping.
        JSONObject result = uploadFile(request, response);
        logger.info("php upload file result : " + result.toJSONString());
        PrintWriter writer = response.getWriter();
        writer.write(result.toJSONString());
        writer.close();

    }

    private JSONObject uploadFile(HttpServletRequest request,
                                  HttpServletResponse response) throws IOException {
        response.setCharacterEncoding("utf-8");
        String from = request.getParameter("from");
        String to = request.getParameter("to");
        String id = request.getParameter("id");
        // fid is from-to-millis, for example a-b-123; an absent to appends the text null, while an
        // absent from makes the StringBuffer constructor throw NullPointerException.
        String fid = assembleUpFileName(from, to);
        String fileName = null;
        String filePathName = null;
        long fileLengthByte = 0;
        boolean flag = false;
        // The resolver only tests whether the request is multipart; the parts are read by casting
        // request, which throws ClassCastException unless it already is a
        // MultipartHttpServletRequest.
        CommonsMultipartResolver multipartResolver = new CommonsMultipartResolver(request.getSession().getServletContext());
        if (isPlainFileName(fid) && multipartResolver.isMultipart(request)) {
            MultipartHttpServletRequest multiRequest = (MultipartHttpServletRequest) request;
            Iterator<String> iter = multiRequest.getFileNames();
            // Every part is written to the same path derived from fid, so with several parts the
            // last one wins, and fileName and filePathName keep the values of the last non-null
            // part.
            while (iter.hasNext()) {
                long pre = System.currentTimeMillis();
                MultipartFile file = multiRequest.getFile(iter.next());
                if (file != null) {
                    flag = true;
                    fileName = file.getOriginalFilename();
                    filePathName = ImageUtils.getImageFile(fid, ImageUtils.imageType);
                    File localFile = new File(filePathName);
                    file.transferTo(localFile);
                    //生成缩略图
                    ImageUtils.buildThumbnail(fid, ImageUtils.imageType);
                }
                long finaltime = System.currentTimeMillis();
                System.out.println(finaltime - pre);
            }
        }
        if (flag) {
            try {
                // Sends the local file onward, naming it by the original file name when present
                // and otherwise by fid; the reply is parsed as JSON and its filesize becomes
                // fileLengthByte.
                String uploadFileResult = new FileHttpUtil().upload(fid,
                        fileName == null ?
                                fid : fileName, filePathName);
                JSONObject resultObj = JSONObject.parseObject(uploadFileResult);
                fileLengthByte = resultObj.getLong("filesize");
            } catch (FileUploadException e) {
                logger.error("upload", e);
                flag = false;
            }
        }
        JSONObject result = new JSONObject();
        result.put("success", flag);
        result.put("secess", flag);
        result.put("id", id);
        result.put("fid", fid);
        result.put("filePath", custImageServer + custImagePath + fid);
        result.put("thumbFilePath", custImageServer + custThumbPath + fid);
        result.put("fileLengthByte", fileLengthByte);
        JSONObject object = new JSONObject();
        object.put("result", result);
        return object;
    }

    private static boolean isPlainFileName(String name) {
        // Examples: abc.jpg passes, while a/b, a name with a backslash, .., ., the empty string
        // and null all fail.
        return name != null && !name.isEmpty() && name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && !".".equals(name) && !"..".equals(name);
    }

    private String assembleUpFileName(String from, String to) {
        StringBuffer fileName = new StringBuffer(from).append("-").append(to)
                .append("-").append(System.currentTimeMillis());
        return fileName.toString();
    }

}
