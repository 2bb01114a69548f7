/*
 * Stand-in for the archive client library (de.ei.jacars.client), which no package registry serves:
 * sends documents to an archive over HTTP. Its own small wire format:
 *
 *   POST {scheme}://{host}:{port}/documents
 *   Authorization: Basic base64(username:password)
 *   Content-Type: multipart/form-data with two parts:
 *     "metadata"  application/json, the ArchiveTransfer:
 *                 {"direction":"RECEIVE"|"SEND", "docId":s, "orgDocId":s, "sysId":s, "orgSysId":s,
 *                  "procTime":millis, "senderId":s, "sender":s, "taId":n, "virtualName":s,
 *                  "archive":s, "msgId":s, "orgName":s}   (strings may be null)
 *     "file"      the document, with filename = its file name and the content type guessed from
 *                 that name (application/octet-stream when unknown)
 *   Answer: a 2xx status with the JSON {"id": <number>} of the created document (other
 *   properties are ignored). Any other status, no answer within the timeout or an answer without
 *   an id makes the call throw JacarsRestCallException.
 *
 * The body is streamed with chunked transfer encoding, not held in memory. The timeout set with
 * setArchiveTimeout is the connect and the read timeout; without it the calls wait without a limit.
 */
package de.ei.jacars.client.service;

import de.ei.jacars.client.entity.ArchiveTransfer;
import de.ei.jacars.client.entity.DocumentDTO;

import java.util.List;

import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

public class DocumentDTORestServiceImpl implements DocumentDTORestService {

    private final String url;
    private final SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
    private final RestTemplate restTemplate;

    /**
     * @param scheme "http" or "https"
     * @param host The archive host
     * @param port The archive port
     */
    public DocumentDTORestServiceImpl(String scheme, String host, Integer port) {
        this.url = UriComponentsBuilder.newInstance().scheme(scheme).host(host).port(port)
                .path("/documents").toUriString();
        requestFactory.setBufferRequestBody(false);
        this.restTemplate = new RestTemplate(requestFactory);
    }

    @Override
    public void setArchiveTimeout(long millis) {
        int timeout = (int) Math.min(millis, Integer.MAX_VALUE);
        requestFactory.setConnectTimeout(timeout);
        requestFactory.setReadTimeout(timeout);
    }

    @Override
    public DocumentDTO createNewStreamedDocument(Resource document, ArchiveTransfer archiveTransfer,
            UsernamePasswordAuthentication authentication) throws JacarsRestCallException {
        HttpHeaders metadataHeaders = new HttpHeaders();
        metadataHeaders.setContentType(MediaType.APPLICATION_JSON);

        MultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
        parts.add("metadata", new HttpEntity<>(archiveTransfer, metadataHeaders));
        parts.add("file", document);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        headers.setAccept(List.of(MediaType.APPLICATION_JSON));
        headers.setBasicAuth(authentication.getUsername(), authentication.getPassword());

        DocumentDTO created;
        try {
            created = restTemplate.postForObject(url, new HttpEntity<>(parts, headers), DocumentDTO.class);
        } catch (RestClientException e) {
            throw new JacarsRestCallException("archive call to " + url + " failed: " + e.getMessage(), e);
        }
        if (created == null || created.getId() == null) {
            throw new JacarsRestCallException("archive at " + url + " answered without a document id");
        }
        return created;
    }
}
